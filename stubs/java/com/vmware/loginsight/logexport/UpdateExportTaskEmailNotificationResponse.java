// Stand-in for the log export service's Thrift reply to an e-mail notification update.
package com.vmware.loginsight.logexport;

public class UpdateExportTaskEmailNotificationResponse extends ServiceResponse {
    UpdateExportTaskEmailNotificationResponse(String error) {
        super(error);
    }
}
