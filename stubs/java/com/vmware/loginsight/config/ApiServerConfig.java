// Stand-in for the product's outside configuration library: the API server's section.
package com.vmware.loginsight.config;

public class ApiServerConfig implements IConfigSectionHandler {
    /** Seconds a new session lives. */
    private long sessionTimeout = 1800;
    /** Seconds a session may live at most, however often it is extended. */
    private long maxSessionTimeout = 28800;
    private int serverSecurePort = 443;
    private boolean sslOnly = false;

    public long getSessionTimeout() {
        return sessionTimeout;
    }

    public long getMaxSessionTimeout() {
        return maxSessionTimeout;
    }

    public int getServerSecurePort() {
        return serverSecurePort;
    }

    public boolean getSslOnly() {
        return sslOnly;
    }

    public void setSslOnly(boolean sslOnly) {
        this.sslOnly = sslOnly;
    }
}
