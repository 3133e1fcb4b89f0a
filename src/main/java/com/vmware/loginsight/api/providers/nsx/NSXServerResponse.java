/*
 * Copies the configured manager's hostname, port and username from an NSXConfig into a fixed view,
 * leaving out the password.
 */
package com.vmware.loginsight.api.providers.nsx;

import com.vmware.loginsight.config.NSXConfig;

/**
 * The configured NSX Manager, without its password.
 */
public class NSXServerResponse {
    private final String hostname;
    private final int port;
    private final String username;

    public NSXServerResponse(NSXConfig config) {
        this.hostname = config.getHostname();
        this.port = config.getPort();
        this.username = config.getUsername();
    }
}
