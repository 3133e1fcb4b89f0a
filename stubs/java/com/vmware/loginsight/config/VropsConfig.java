// Stand-in for the product's outside configuration library: the vROps integration's
// section (where the server is and the account to reach it with).
package com.vmware.loginsight.config;

public class VropsConfig implements IConfigSectionHandler {
    private boolean enabled = false;
    private String hostname = "";
    private int port = 443;
    private String username = "";
    private String password = "";

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
