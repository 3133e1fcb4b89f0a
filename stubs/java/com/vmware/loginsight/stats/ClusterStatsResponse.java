// Stand-in for the daemon's Thrift reply with the cluster's statistics.
package com.vmware.loginsight.stats;

import java.util.LinkedHashMap;
import java.util.Map;

public class ClusterStatsResponse {
    private final Map<StatId, ClusterStatsResponseData> statsData = new LinkedHashMap<>();

    public Map<StatId, ClusterStatsResponseData> getStatsData() {
        return statsData;
    }
}
