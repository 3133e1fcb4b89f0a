// Stand-in for the product's outside configuration library: one node of the cluster membership.
package com.vmware.loginsight.config.distributed;

public class DaemonInfo {
    private String token;
    private String host;
    /** STANDALONE (the master of its cluster), WORKER (admitted) or JOINING (waiting for approval). */
    private String role;

    public DaemonInfo() {
    }

    public DaemonInfo(String token, String host, String role) {
        this.token = token;
        this.host = host;
        this.role = role;
    }

    public String getToken() {
        return token;
    }

    public String getHost() {
        return host;
    }

    /** The host, or fallback when none is set. */
    public String getHost(String fallback) {
        return host == null || host.isEmpty() ? fallback : host;
    }

    public String getRole() {
        return role;
    }
}
