// Stand-in for the product's outside configuration library: the UI's section.
package com.vmware.loginsight.config;

public class LogUiConfig implements IConfigSectionHandler {
    /** The host name users reach the UI by; empty when none is set. */
    private String hostName = "";
    /** Minutes an idle browser session of the UI lasts. */
    private int browserSessionTimeout = 30;
    /** The UI's language, an ISO 639 code. */
    private String language = "en";

    public String getHostName() {
        return hostName;
    }

    public int getBrowserSessionTimeout() {
        return browserSessionTimeout;
    }

    public void setBrowserSessionTimeout(int browserSessionTimeout) {
        this.browserSessionTimeout = browserSessionTimeout;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
