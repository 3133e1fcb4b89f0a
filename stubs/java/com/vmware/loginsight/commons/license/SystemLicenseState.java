// Stand-in for the product's outside licence library: what a licence may unlock.
package com.vmware.loginsight.commons.license;

import java.util.List;

public class SystemLicenseState {
    public enum LicenseCapability {
        UPGRADE, IMPORT_CONTENT_PACKS
    }

    // What the licences in force unlock for the whole system.
    /** LICENSED when any capability is unlocked, otherwise UNLICENSED. */
    private String licenseState;
    private List<LicenseCapability> capabilities;

    public SystemLicenseState(List<LicenseCapability> capabilities) {
        this.capabilities = capabilities;
        this.licenseState = capabilities.isEmpty() ? "UNLICENSED" : "LICENSED";
    }

    public String getLicenseState() {
        return licenseState;
    }
}
