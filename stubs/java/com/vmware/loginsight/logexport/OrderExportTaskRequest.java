// Stand-in for the log export service's Thrift request that orders an export task.
package com.vmware.loginsight.logexport;

public class OrderExportTaskRequest {
    String owner;
    String name;
    String storagePath;
    String query;
    int exportFormat;
    String email;
    boolean emailNotificationEnabled;

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStoragePath(String storagePath) {
        this.storagePath = storagePath;
    }

    /** The query in PIQL. */
    public void setQuery(String query) {
        this.query = query;
    }

    public void setExportFormat(int exportFormat) {
        this.exportFormat = exportFormat;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEmailNotificationEnabled(boolean emailNotificationEnabled) {
        this.emailNotificationEnabled = emailNotificationEnabled;
    }
}
