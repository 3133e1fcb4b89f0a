// Stand-in for the log export service's Thrift request for one task.
package com.vmware.loginsight.logexport;

public class GetExportTaskRequest {
    final String uuid;

    public GetExportTaskRequest(String uuid) {
        this.uuid = uuid;
    }
}
