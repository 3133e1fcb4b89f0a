package com.vmware.loginsight.api.providers.proxy;

import java.util.UUID;

/**
 * A stored proxy as the API shows it, without its password. Public fields: the list is written by
 * a default ObjectMapper, the single view by the API's field mapper.
 */
public class ProxyResponse {
    public final UUID id;
    public final String name;
    public final String host;
    public final int port;
    public final String username;

    ProxyResponse(UUID id, String name, String host, int port, String username) {
        this.id = id;
        this.name = name;
        this.host = host;
        this.port = port;
        this.username = username;
    }
}
