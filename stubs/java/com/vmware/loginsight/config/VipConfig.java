// Stand-in for the product's outside configuration library: one virtual IP of the load balancer.
package com.vmware.loginsight.config;

public class VipConfig {
    private String highAvailabilityIP;
    private String highAvailabilityFQDN;

    public String getHighAvailabilityIP() {
        return highAvailabilityIP;
    }

    public String getHighAvailabilityFQDN() {
        return highAvailabilityFQDN;
    }
}
