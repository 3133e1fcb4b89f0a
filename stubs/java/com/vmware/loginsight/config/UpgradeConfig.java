// Stand-in for the product's outside configuration library: the upgrade's section.
package com.vmware.loginsight.config;

public class UpgradeConfig implements IConfigSectionHandler {
    /** Lets a PAK whose version is not newer than the running one be installed. */
    private boolean forceUpgradeEnabled = false;

    public boolean isForceUpgradeEnabled() {
        return forceUpgradeEnabled;
    }
}
