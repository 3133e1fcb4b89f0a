// Stand-in for the product's licence cache. The licence server is not part of this program and no
// key is ever accepted, so nothing a licence gates is licensed.
package com.vmware.loginsight.database.cache;

import com.vmware.loginsight.commons.license.SystemLicenseState;

public class LicenseCheck {
    private static final LicenseCheck instance = new LicenseCheck();

    public static LicenseCheck getInstance() {
        return instance;
    }

    public boolean isLicensedFor(SystemLicenseState.LicenseCapability capability) {
        return false;
    }
}
