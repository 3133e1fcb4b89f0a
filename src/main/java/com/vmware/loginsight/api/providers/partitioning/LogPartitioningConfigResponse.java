package com.vmware.loginsight.api.providers.partitioning;

import com.vmware.loginsight.api.providers.ConfigChangeResponse;

/** Notes on a partition just added or changed. */
public class LogPartitioningConfigResponse extends ConfigChangeResponse {
    public LogPartitioningConfigResponse(String info, String warning) {
        super(info, warning);
    }
}
