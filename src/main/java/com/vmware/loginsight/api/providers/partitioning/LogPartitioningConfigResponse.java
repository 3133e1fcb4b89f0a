package com.vmware.loginsight.api.providers.partitioning;

/** Notes on a partition just added or changed; empty when there are none. */
public class LogPartitioningConfigResponse {
    private final String info;
    private final String warning;

    public LogPartitioningConfigResponse(String info, String warning) {
        this.info = info;
        this.warning = warning;
    }

    public String getInfo() {
        return info;
    }

    public String getWarning() {
        return warning;
    }
}
