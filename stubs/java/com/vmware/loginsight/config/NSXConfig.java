// Stand-in for the product's outside configuration library: the NSX Manager integration's section,
// with the log providers (syslog exporters set up on that manager) that send their logs here.
package com.vmware.loginsight.config;

import java.util.ArrayList;
import java.util.List;

public class NSXConfig implements IConfigSectionHandler {
    private String hostname = "";
    private int port = 443;
    private String username = "";
    private String password = "";
    private List<LogProvider> providers = new ArrayList<>();

    /** A syslog exporter on the NSX Manager that sends its logs to target:port. */
    public static class LogProvider {
        public String id = "";
        public String name = "";
        public String target = "";
        public int port = 514;
        public String protocol = "UDP";
        public String level = "INFO";
    }

    /** True for a section that names a manager; null is not configured. */
    public static boolean isConfigured(NSXConfig config) {
        return config != null && config.hostname != null && !config.hostname.isEmpty();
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

    public List<LogProvider> getProviders() {
        return providers;
    }
}
