package com.vmware.loginsight.api.providers.forwarding;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A stored cloud service configuration as clients see it; the API token stays on the server.
 */
public class CloudConfig {
    public String id;
    public String name;
    public String url;
    public boolean enabled;
    @JsonIgnore
    String apiToken;
}
