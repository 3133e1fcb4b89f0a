// Stand-in for the log export service's Thrift reply with one task (null when there is none).
package com.vmware.loginsight.logexport;

public class GetExportTaskResponse extends ServiceResponse {
    private final ExportTask task;

    GetExportTaskResponse(ExportTask task) {
        super(null);
        this.task = task;
    }

    public ExportTask getTask() {
        return task;
    }
}
