// Stand-in for the log export service's Thrift reply to an order: the task's id and how many tasks
// are queued now.
package com.vmware.loginsight.logexport;

public class OrderExportTaskResponse extends ServiceResponse {
    private final String id;
    private final int tasksInQueue;

    OrderExportTaskResponse(String error, String id, int tasksInQueue) {
        super(error);
        this.id = id;
        this.tasksInQueue = tasksInQueue;
    }

    public String getId() {
        return id;
    }

    public int getTasksInQueue() {
        return tasksInQueue;
    }
}
