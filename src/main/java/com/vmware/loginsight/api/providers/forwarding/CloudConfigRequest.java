package com.vmware.loginsight.api.providers.forwarding;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A cloud service configuration as a client sends it: a name, the service's URL and the API token
 * it accepts. A create (POST) must give name and url; an update (PATCH) only what changes.
 */
public class CloudConfigRequest {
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
