package com.vmware.loginsight.api.providers.vrops;

import com.vmware.loginsight.api.providers.ConfigChangeResponse;

/**
 * What a vROps change wants to tell beyond success.
 */
public class VRopsConfigResponse extends ConfigChangeResponse {
    VRopsConfigResponse(String info, String warning) {
        super(info, warning);
    }
}
