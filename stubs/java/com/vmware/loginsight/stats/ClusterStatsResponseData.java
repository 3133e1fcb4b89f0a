// Stand-in for the daemon's Thrift struct of one statistic across the cluster: its values per node.
package com.vmware.loginsight.stats;

import java.util.LinkedHashMap;
import java.util.Map;

public class ClusterStatsResponseData {
    private final Map<String, StatData> individualStatsData = new LinkedHashMap<>();

    /** Node (its host) to the statistic's values there. */
    public Map<String, StatData> getIndividualStatsData() {
        return individualStatsData;
    }
}
