// Stand-in for the log export service's Thrift request to mail a task's state (or a test message).
package com.vmware.loginsight.logexport;

public class SendExportTaskEmailNotificationRequest {
    final String taskName;
    final String storagePath;
    final String email;
    final boolean isTest;
    final ExportTaskStatus status;

    public SendExportTaskEmailNotificationRequest(String taskName, String storagePath, String email, boolean isTest,
                                                  ExportTaskStatus status) {
        this.taskName = taskName;
        this.storagePath = storagePath;
        this.email = email;
        this.isTest = isTest;
        this.status = status;
    }
}
