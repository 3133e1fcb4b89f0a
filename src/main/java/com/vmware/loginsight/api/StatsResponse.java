package com.vmware.loginsight.api;

import com.vmware.loginsight.stats.StatData;

import java.util.Map;

/** One statistic: its group, type and name, and its values per node. */
public class StatsResponse {
    public String type;
    public String group;
    public String name;
    public Map<String, StatData> data;
}
