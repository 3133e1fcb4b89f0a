// Stand-in for the product's outside configuration library: whether the nodes run in FIPS mode.
package com.vmware.loginsight.config;

public class FipsConfig implements IConfigSectionHandler {
    private boolean fipsModeEnabled = false;

    public boolean getFipsModeEnabled() {
        return fipsModeEnabled;
    }

    public void setFipsModeEnabled(boolean fipsModeEnabled) {
        this.fipsModeEnabled = fipsModeEnabled;
    }
}
