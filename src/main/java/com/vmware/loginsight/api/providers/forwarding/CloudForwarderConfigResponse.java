package com.vmware.loginsight.api.providers.forwarding;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A stored cloud forwarder as clients see it; the API token stays on the server.
 */
public class CloudForwarderConfigResponse {
    public String id;
    public String name;
    public String url;
    public boolean enabled;
    @JsonIgnore
    String apiToken;

    CloudForwarderConfigResponse copy() {
        CloudForwarderConfigResponse copy = new CloudForwarderConfigResponse();
        copy.id = id;
        copy.name = name;
        copy.url = url;
        copy.enabled = enabled;
        copy.apiToken = apiToken;
        return copy;
    }
}
