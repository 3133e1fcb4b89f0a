// Stand-in for the log export service's Thrift definition: the calls the API server makes on it.
// LogExportService answers them in this process.
package com.vmware.loginsight.logexport;

import org.apache.thrift.TException;

public class LogExport {
    public interface Iface {
        GetExportTasksResponse getExportTasks(GetExportTasksRequest request) throws TException;

        OrderExportTaskResponse orderExportTask(OrderExportTaskRequest request) throws TException;

        GetExportTaskResponse getExportTask(GetExportTaskRequest request) throws TException;

        CancelExportTaskResponse cancelExportTask(CancelExportTaskRequest request) throws TException;

        void sendExportTaskEmailNotification(SendExportTaskEmailNotificationRequest request) throws TException;

        UpdateExportTaskEmailNotificationResponse updateExportTaskEmailNotification(
            UpdateExportTaskEmailNotificationRequest request) throws TException;
    }
}
