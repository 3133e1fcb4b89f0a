package com.vmware.loginsight.api.providers.partitioning;

/** Whether archives can be written to the location, and if not why. */
public class LogPartitioningArchiveTestResponse {
    public String archiveLocation;
    public boolean success;
    public String message;
}
