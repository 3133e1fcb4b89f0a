package com.vmware.loginsight.api.providers.agent;

import java.util.Map;

/**
 * An agent search: status field name to the pattern its text must match (case ignored, * for
 * anything). No filter finds every agent.
 */
public class AgentsRequest {
    Map<String, String> filter;
}
