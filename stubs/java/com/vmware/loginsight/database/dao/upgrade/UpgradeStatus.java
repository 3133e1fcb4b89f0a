// Stand-in for the product's outside database library: the states of an upgrade and of each node in it.
package com.vmware.loginsight.database.dao.upgrade;

public enum UpgradeStatus {
    /** Recorded, waiting for the EULA to be accepted. */
    Pending,
    Started,
    Completed,
    Failed,
    Cancelled
}
