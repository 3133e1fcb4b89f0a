// Stand-in for the log export service's Thrift struct of an export task: what to export where, for
// whom, and how far it got. Dates are ms since the epoch, 0 while not reached.
package com.vmware.loginsight.logexport;

public class ExportTask {
    String id;
    String owner;
    String ownerName;
    String name;
    String storagePath;
    ExportFormat exportFormat;
    String query;
    long createDate;
    long startDate;
    long endDate;
    volatile ExportTaskStatus status = ExportTaskStatus.QUEUED;
    volatile int progress;
    String errorString;
    String filePath;
    int priorityInQueue;
    volatile String email;
    volatile boolean emailNotificationEnabled;

    public String getId() {
        return id;
    }

    public String getOwner() {
        return owner;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getName() {
        return name;
    }

    public String getStoragePath() {
        return storagePath;
    }

    public ExportFormat getExportFormat() {
        return exportFormat;
    }

    public String getQuery() {
        return query;
    }

    public long getCreateDate() {
        return createDate;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public ExportTaskStatus getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }

    public String getErrorString() {
        return errorString;
    }

    public String getFilePath() {
        return filePath;
    }

    /** Place among the queued tasks, counted from 1; 0 once the task left the queue. */
    public int getPriorityInQueue() {
        return priorityInQueue;
    }

    public String getEmail() {
        return email;
    }

    public boolean isEmailNotificationEnabled() {
        return emailNotificationEnabled;
    }
}
