package com.vmware.loginsight.api.providers.cloudChannel;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A stored cloud channel as clients see it; the API token stays on the server.
 */
public class CloudChannelConfigResponse {
    public String id;
    public String name;
    public String url;
    public boolean enabled;
    @JsonIgnore
    String apiToken;

    CloudChannelConfigResponse copy() {
        CloudChannelConfigResponse copy = new CloudChannelConfigResponse();
        copy.id = id;
        copy.name = name;
        copy.url = url;
        copy.enabled = enabled;
        copy.apiToken = apiToken;
        return copy;
    }
}
