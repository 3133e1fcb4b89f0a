package com.vmware.loginsight.api;

/**
 * The body of POST /api/v1/cassandra/sstables/{table}: the folder of SSTables to bulk-load.
 */
public class LoadSSTableRequest {
    public String sourcePath;
}
