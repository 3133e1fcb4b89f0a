package com.vmware.loginsight.api.providers.cloudChannel;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A channel to a cloud service as a client sends it: a name, the service's endpoint URL and
 * the API token it accepts. A create (POST) must give name and url; an update (PATCH) only what
 * changes.
 */
public class CloudChannelRequest {
    public String name;
    public String url;
    public String apiToken;
    public Boolean enabled;
    /** The HTTP verb the request came with; never read from the body. */
    @JsonIgnore
    private String method;

    public void setMethod(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }
}
