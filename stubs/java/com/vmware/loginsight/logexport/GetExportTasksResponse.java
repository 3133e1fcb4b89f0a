// Stand-in for the log export service's Thrift reply with the tasks a search found.
package com.vmware.loginsight.logexport;

import java.util.List;

public class GetExportTasksResponse extends ServiceResponse {
    private final List<ExportTask> tasks;

    GetExportTasksResponse(String error, List<ExportTask> tasks) {
        super(error);
        this.tasks = tasks;
    }

    public List<ExportTask> getTasks() {
        return tasks;
    }
}
