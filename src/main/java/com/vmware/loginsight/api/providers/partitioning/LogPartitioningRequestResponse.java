package com.vmware.loginsight.api.providers.partitioning;

/** A data partition, as a request (edit names it by id) and as the API shows it. */
public class LogPartitioningRequestResponse {
    public String id;
    public String name;
    public Boolean enabled;
    /** Which events the partition takes: "field=value" clauses joined by " and "; '*' matches any text. */
    public String filter;
    /** Days an event is kept. */
    public Integer retentionPeriod;
    public Boolean archiveEnabled;
    /** Where events past the retention period are archived: nfs://host/path. */
    public String archiveLocation;
}
