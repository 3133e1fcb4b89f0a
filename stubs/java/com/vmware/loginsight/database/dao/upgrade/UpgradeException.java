// Stand-in for the product's outside database library: an upgrade record that can't be had or changed.
package com.vmware.loginsight.database.dao.upgrade;

public class UpgradeException extends Exception {
    public UpgradeException(String message) {
        super(message);
    }

    public UpgradeException(String message, Throwable cause) {
        super(message, cause);
    }
}
