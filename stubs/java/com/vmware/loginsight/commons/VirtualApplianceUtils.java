// Stand-in for the product's outside commons library: facts about the machine the server runs on.
package com.vmware.loginsight.commons;

public class VirtualApplianceUtils {
    /**
     * This program runs as a plain server process, not on the appliance's own operating system,
     * so the cluster membership names its host.
     */
    public static boolean isVirtualAppliance() {
        return false;
    }
}
