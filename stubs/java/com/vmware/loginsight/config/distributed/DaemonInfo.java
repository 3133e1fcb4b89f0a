// Stand-in for the product's outside configuration library: one node of the cluster membership.
package com.vmware.loginsight.config.distributed;

public class DaemonInfo {
    private String token;
    private String host;
    /** STANDALONE (the master of its cluster), WORKER (admitted) or JOINING (waiting for approval). */
    private String role;
    /** Taken out of service by an administrator; the node stays a member. */
    private boolean maintenanceMode;
    /** When a restart of the node was last asked for (millis), 0 if never. */
    private long restartRequested;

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

    public void setMaintenanceMode(boolean maintenanceMode) {
        this.maintenanceMode = maintenanceMode;
    }

    public void setRestartRequested(long restartRequested) {
        this.restartRequested = restartRequested;
    }
}
