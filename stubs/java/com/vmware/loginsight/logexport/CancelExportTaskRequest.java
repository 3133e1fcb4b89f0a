// Stand-in for the log export service's Thrift request to cancel a task.
package com.vmware.loginsight.logexport;

public class CancelExportTaskRequest {
    final String uuid;

    public CancelExportTaskRequest(String uuid) {
        this.uuid = uuid;
    }
}
