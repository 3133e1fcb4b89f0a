package com.vmware.loginsight.api.providers.fips;

/**
 * Whether the cluster runs in FIPS mode.
 */
public class FipsModeRequestAndResponse {
    public Boolean enabled;
}
