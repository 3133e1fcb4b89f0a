// Stand-in for the product's pooled Thrift clients of the log importer service: this node's client
// is the in-process importer.
package com.vmware.loginsight.commons.rpc.clientconnpool;

import com.vmware.loginsight.ingestion.importer.LogImporter;

public class LogImporterServiceClientPools {
    private static final LogImporterServiceClientPools instance = new LogImporterServiceClientPools();

    public static LogImporterServiceClientPools getInstance() {
        return instance;
    }

    public LogImporter getLocalClientStub() {
        return LogImporter.getInstance();
    }
}
