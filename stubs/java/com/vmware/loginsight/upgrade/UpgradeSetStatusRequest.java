// Stand-in for the product's outside upgrade library: what a node reports of its own upgrade.
package com.vmware.loginsight.upgrade;

import com.vmware.loginsight.database.dao.upgrade.UpgradeStatus;

public class UpgradeSetStatusRequest {
    public UpgradeStatus status;
    public String message;
}
