// Stand-in for the log importer's Thrift reply: success, or the error ("DiskQueueFull" asks the
// sender to retry later).
package com.vmware.loginsight.ingestion.importer;

public class ImportMessagesResponse {
    private final boolean success;
    private final String error;

    public ImportMessagesResponse(boolean success, String error) {
        this.success = success;
        this.error = error;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isSetError() {
        return error != null;
    }

    public String getError() {
        return error;
    }
}
