// Stand-in for the product's outside commons library: facts about this host's addresses.
package com.vmware.loginsight.commons;

import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.LogUiConfig;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;

public class NetUtils {
    public static final String LOCALHOST = "127.0.0.1";

    /** True when ip is an address of one of this host's network interfaces. */
    public static boolean containsIp(String ip) {
        try {
            InetAddress address = InetAddress.getByName(ip);
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (Collections.list(ni.getInetAddresses()).contains(address)) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /** The host name the UI configuration names, or fallback when it names none. */
    public static String getPreferredHostName(LogUiConfig uiConfig, String fallback) {
        return uiConfig != null && StringUtils.notEmpty(uiConfig.getHostName()) ? uiConfig.getHostName() : fallback;
    }

    public static String getIPForCurrentHost() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return LOCALHOST;
        }
    }

    /** The https base URL of a host (a name or an IPv4 or IPv6 address) on the port. */
    public static URL httpsURL(String host, int port) throws MalformedURLException {
        return new URL("https", host.contains(":") && !host.startsWith("[") ? "[" + host + "]" : host, port, "");
    }

    /** The https base URL of a peer node's API: its host (a name or address) on the secure port. */
    public static String httpsURL(String host) {
        int port = ConfigReader.getConfigSection(ApiServerConfig.class).getServerSecurePort();
        return "https://" + (host.contains(":") && !host.startsWith("[") ? "[" + host + "]" : host) + ":" + port;
    }
}
