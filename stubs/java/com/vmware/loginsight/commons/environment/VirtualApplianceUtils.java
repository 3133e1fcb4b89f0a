// Stand-in for the product's outside environment library: what the server runs on, as the appliance
// OS would tell it. Here application.conf says so (app.platform: "va", "docker" or "other").
package com.vmware.loginsight.commons.environment;

import com.typesafe.config.ConfigFactory;

public class VirtualApplianceUtils {
    private static String platform() {
        return ConfigFactory.load().getString("app.platform");
    }

    public static boolean isVirtualAppliance() {
        return "va".equals(platform());
    }

    public static boolean isDocker() {
        return "docker".equals(platform());
    }
}
