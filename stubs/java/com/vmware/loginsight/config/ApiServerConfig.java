// Stand-in for the product's outside configuration library: the API server's section.
package com.vmware.loginsight.config;

public class ApiServerConfig implements IConfigSectionHandler {
    /** Seconds a new session lives. */
    private long sessionTimeout = 1800;
    /** Seconds a session may live at most, however often it is extended. */
    private long maxSessionTimeout = 28800;
    private int serverSecurePort = 443;
    private boolean sslOnly = false;
    /** Seconds a compound support bundle may take to gather the bundles of every node. */
    private long distributedBundleAllFinishedTimeout = 600;
    /** Reverse DNS lookups of ingest senders: how many are kept and for how many seconds. */
    private int dnsCacheEntries = 1000;
    private long dnsCacheExpire = 3600;
    /** Whether an ingested event's source is the sender's host name instead of its address. */
    private boolean apiResolveSource = false;
    /** Ingestion worker threads (-1: one per CPU) and how many requests may wait for one. */
    private int ingestionThreads = -1;
    private int ingestionQueueSize = 1000;
    /** Whether a sender's event time is kept when it lies within the drift (ms) of the server's clock. */
    private boolean trustClientTimestamp = true;
    private long maxToleratedClientTimestampDrift = 600000;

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

    public long getDistributedBundleAllFinishedTimeout() {
        return distributedBundleAllFinishedTimeout;
    }

    public void setSslOnly(boolean sslOnly) {
        this.sslOnly = sslOnly;
    }

    public int getDnsCacheEntries() {
        return dnsCacheEntries;
    }

    public long getDnsCacheExpire() {
        return dnsCacheExpire;
    }

    public boolean getApiResolveSource() {
        return apiResolveSource;
    }

    public int getIngestionThreads() {
        return ingestionThreads;
    }

    public int getIngestionQueueSize() {
        return ingestionQueueSize;
    }

    public boolean getTrustClientTimestamp() {
        return trustClientTimestamp;
    }

    public long getMaxToleratedClientTimestampDrift() {
        return maxToleratedClientTimestampDrift;
    }
}
