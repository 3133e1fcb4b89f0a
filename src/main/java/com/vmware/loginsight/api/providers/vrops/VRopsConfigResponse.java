package com.vmware.loginsight.api.providers.vrops;

/**
 * What a vROps change wants to tell beyond success; "" when nothing.
 */
public class VRopsConfigResponse {
    private final String info;
    private final String warning;

    VRopsConfigResponse(String info, String warning) {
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
