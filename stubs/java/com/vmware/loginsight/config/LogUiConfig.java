// Stand-in for the product's outside configuration library: the UI's section.
package com.vmware.loginsight.config;

public class LogUiConfig implements IConfigSectionHandler {
    /** The host name users reach the UI by; empty when none is set. */
    private String hostName = "";

    public String getHostName() {
        return hostName;
    }
}
