/*
 * Decides whether a request's Origin header names this server. At construction it gathers allowed
 * host names (the UI config's preferred host and the load-balancer VIP FQDNs) and allowed IP
 * addresses (the resolved UI host, the VIP IPs and the address of each local interface). A check
 * matches the origin URL's host against the names first, then compares addresses only when that
 * host is an IP literal. On a miss, both sets are rebuilt and the check is retried once, so
 * changes to the config or to the interfaces are picked up.
 */
package com.vmware.loginsight.api;

import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.LoadBalancerConfig;
import com.vmware.loginsight.config.LogUiConfig;
import com.vmware.loginsight.config.VipConfig;
import com.vmware.loginsight.lib.CustomLogger;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Set;

import org.apache.logging.log4j.Logger;

/**
 * Class for validating Origin header, provided by some requests.
 */
public class CorsValidator {

    private static final Logger logger = CustomLogger.getLogger(CorsValidator.class);

    /**
     * Both sets are replaced with new instances on every rebuild rather than cleared.
     */
    private Set<InetAddress> allowedIps;
    private Set<String> allowedDomains;

    public CorsValidator() {
        initAllowedAddressList();
    }

    /**
     * Each rejected origin costs a full re-read of config and interfaces before false is returned.
     */
    public boolean isValidOrigin(String origin) {
        if (isValidOriginImpl(origin)) {
            return true;
        } else {
            // address (or domain) can be changed since last initialization,
            // so we need to re-read all address
            initAllowedAddressList();
            // and retry check again
            return isValidOriginImpl(origin);
        }
    }

    private void addAddressesFromUiConfig() {
        try {
            LogUiConfig uiConfig = ConfigReader.getConfigSection(LogUiConfig.class);
            String serverHostName = NetUtils.getPreferredHostName(uiConfig, null);
            if (serverHostName != null) {
                allowedDomains.add(serverHostName);
                // If resolution throws, the host name was already added above, so it stays allowed
                // by name without any of its addresses.
                allowedIps.addAll(Arrays.asList(InetAddress.getAllByName(serverHostName)));
            }
        } catch (Exception e) {
            logger.warn("Unable to retrieve server host name from UI config, "
                    + "or specified value was invalid", e);
        }
    }

    private void addAddressesFromLbConfig() {
        try {
            LoadBalancerConfig lbConfig = ConfigReader.getConfigSection(LoadBalancerConfig.class);

            for (VipConfig vip : lbConfig.getVips()) {
                String vipDomain = vip.getHighAvailabilityFQDN();
                // A VIP's FQDN and IP are added independently, so either may be present without
                // the other.
                if (vipDomain != null && !vipDomain.isEmpty())
                    allowedDomains.add(vipDomain);

                String vipAddress = vip.getHighAvailabilityIP();
                if (vipAddress != null && !vipAddress.isEmpty()) {
                    try {
                        allowedIps.add(InetAddress.getByName(vipAddress));
                    } catch (UnknownHostException e) {
                        // Only this VIP's address is skipped; the loop continues with the next
                        // VIP.
                        logger.warn("Unknown host specified among VIPs in load balancer config", e);
                    }
                }
            }
        } catch (Exception e) {
            // A failure here, such as an unreadable config section, stops the remaining VIPs but
            // keeps those already added.
            logger.warn("Unable to retrieve VIps from load balancer config", e);
        }
    }

    private void addAddressesFromAllNetworkInterfaces() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    // Every address of every interface is taken without filtering, including
                    // loopback.
                    allowedIps.add(inetAddresses.nextElement());
                }
            }
        } catch (SocketException e) {
            logger.warn("Network error while retrieve IPs for current host", e);
        }
    }

    private void initAllowedAddressList() {
        allowedIps = new TinySet<>();
        allowedDomains = new TinySet<>();

        // Each helper catches its own errors, so a failing source leaves entries from the others
        // intact.
        addAddressesFromUiConfig();
        addAddressesFromLbConfig();
        addAddressesFromAllNetworkInterfaces();
    }

    private boolean isValidOriginImpl(String origin) {
        if (origin == null || origin.isEmpty())
            return false;

        final String originHostName;
        try {
            originHostName = new URL(origin).getHost();
        } catch (MalformedURLException e) {
            return false;
        }

        if (allowedDomains.contains(originHostName))
            return true;

        // host names are matched against the configured domains only; addresses are compared
        // only when the origin itself is given as an IP literal
        if (!isIpLiteral(originHostName))
            return false;

        final ArrayList<InetAddress> originIps;
        try {
            // An IP-literal host is parsed directly, so no DNS lookup is made for the origin.
            originIps = new ArrayList<>(Arrays.asList(InetAddress.getAllByName(originHostName)));
        } catch (UnknownHostException e) {
            return false;
        }

        for (InetAddress serverIp : allowedIps) {
            for (InetAddress originIp : originIps) {
                if (serverIp.equals(originIp))
                    return true;
            }
        }

        return false;
    }

    private static boolean isIpLiteral(String host) {
        if (host == null || host.isEmpty())
            return false;
        // IPv6 literals contain ':' (URL hosts keep the surrounding brackets)
        return host.indexOf(':') >= 0 || host.matches("[0-9.]+");
    }
}
