// Stand-in for the product's outside configuration library: the sign-in section (which
// directories besides the local one are enabled).
package com.vmware.loginsight.config;

public class AuthenticationConfig implements IConfigSectionHandler {
    private boolean adEnabled = false;
    private boolean vidmEnabled = false;

    public boolean isAdEnabled() {
        return adEnabled;
    }

    public boolean isVidmEnabled() {
        return vidmEnabled;
    }
}
