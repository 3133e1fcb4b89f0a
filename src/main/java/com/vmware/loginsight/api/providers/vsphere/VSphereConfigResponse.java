package com.vmware.loginsight.api.providers.vsphere;

/**
 * What a change to a vCenter integration wants to tell beyond success; "" when nothing.
 */
public class VSphereConfigResponse {
    private final String info;
    private final String warning;

    VSphereConfigResponse(String info, String warning) {
        this.info = info;
        this.warning = warning;
    }

    public String getInfo() {
        return info;
    }

    public String getWarning() {
        return warning;
    }
}
