package com.vmware.loginsight.api.providers.license;

import com.vmware.loginsight.commons.license.LicenseState;

import java.util.UUID;

/**
 * The answer of POST /api/v1/licenses: the state of the key that was added.
 */
public class LicenseStateResponse {
    private SerializedLicenseResponse license;

    public void setLicense(SerializedLicenseResponse license) {
        this.license = license;
    }

    /** One licence key and what the licence server says of it, as JSON fields. */
    public static class SerializedLicenseResponse {
        public UUID id;
        public String licenseKey;
        public String status;

        public SerializedLicenseResponse(LicenseState state) {
            id = state.getId();
            licenseKey = state.getKey();
            status = state.getStatus().name();
        }
    }
}
