// Stand-in for the product's outside configuration library: the vRealize Operations integration's
// section. hostname is a host name or a base URL ("http://host:port"); a bare name means https.
package com.vmware.loginsight.config;

public class VropsConfig implements IConfigSectionHandler {
    private boolean enabled = false;
    private String hostname = "";
    private String username = "";
    private String password = "";

    public boolean getEnabled() {
        return enabled;
    }

    public String getHostname() {
        return hostname;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
