// Stand-in for the product's outside licence library: what a licence may unlock.
package com.vmware.loginsight.commons.license;

public class SystemLicenseState {
    public enum LicenseCapability {
        UPGRADE, IMPORT_CONTENT_PACKS
    }
}
