// Stand-in for the daemon's Thrift request for the cluster's statistics.
package com.vmware.loginsight.stats;

public class ClusterStatsRequest {
    private RequestType requestType;
    private CacheOptions cacheOptions;

    public ClusterStatsRequest setRequestType(RequestType requestType) {
        this.requestType = requestType;
        return this;
    }

    public ClusterStatsRequest setCacheOptions(CacheOptions cacheOptions) {
        this.cacheOptions = cacheOptions;
        return this;
    }
}
