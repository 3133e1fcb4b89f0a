// Stand-in for the log export service's Thrift reply to a cancel.
package com.vmware.loginsight.logexport;

public class CancelExportTaskResponse extends ServiceResponse {
    CancelExportTaskResponse(String error) {
        super(error);
    }
}
