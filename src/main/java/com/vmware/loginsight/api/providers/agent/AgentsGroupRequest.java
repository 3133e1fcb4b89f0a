package com.vmware.loginsight.api.providers.agent;

import java.util.Map;

/**
 * An agent group: the agents whose status matches its filter (as in a search) get its
 * configuration text after the default one. A content pack's groups carry its namespace.
 */
public class AgentsGroupRequest {
    String name;
    String namespace;
    Map<String, String> filter;
    String config;

    public void setName(String name) {
        this.name = name;
    }
}
