// Stand-in for the log export service's Thrift request that changes a task's e-mail notification.
package com.vmware.loginsight.logexport;

public class UpdateExportTaskEmailNotificationRequest {
    String id;
    String email;
    boolean emailNotificationEnabled;

    public void setId(String id) {
        this.id = id;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEmailNotificationEnabled(boolean emailNotificationEnabled) {
        this.emailNotificationEnabled = emailNotificationEnabled;
    }
}
