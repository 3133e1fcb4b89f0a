package com.vmware.loginsight.api.providers;

/**
 * What a configuration change wants to tell beyond success: an info and a warning note, each ""
 * when there is none.
 */
public class ConfigChangeResponse {
    private final String info;
    private final String warning;

    protected ConfigChangeResponse(String info, String warning) {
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
