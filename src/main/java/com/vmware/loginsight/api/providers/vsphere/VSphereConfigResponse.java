package com.vmware.loginsight.api.providers.vsphere;

import com.vmware.loginsight.api.providers.ConfigChangeResponse;

/**
 * What a change to a vCenter integration wants to tell beyond success.
 */
public class VSphereConfigResponse extends ConfigChangeResponse {
    VSphereConfigResponse(String info, String warning) {
        super(info, warning);
    }
}
