// Stand-in for the log export service's Thrift enum of the states of an export task.
package com.vmware.loginsight.logexport;

public enum ExportTaskStatus {
    QUEUED(0), IN_PROGRESS(1), COMPLETED(2), FAILED(3), CANCELED(4);

    private final int value;

    ExportTaskStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
