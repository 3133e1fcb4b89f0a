// Stand-in for the licence server, which is not part of this program: it refuses every key, so no
// licence is ever granted.
package com.vmware.loginsight.commons.license;

import java.util.UUID;

public class LicenseServer {
    private static final LicenseServer instance = new LicenseServer();

    public static LicenseServer getInstance() {
        return instance;
    }

    /** The server's verdict on the key. */
    public LicenseState check(String key) {
        return new LicenseState(UUID.randomUUID(), key, LicenseState.Status.INVALID,
            "The licence server refused the key.");
    }
}
