// Stand-in for the product's outside configuration library: one virtual IP of the load balancer.
package com.vmware.loginsight.config;

public class VipConfig {
    /** The id the API names the VIP by. */
    private String uuid;
    private String highAvailabilityIP;
    private String highAvailabilityFQDN;

    public VipConfig() {
    }

    public VipConfig(String uuid, String highAvailabilityIP, String highAvailabilityFQDN) {
        this.uuid = uuid;
        this.highAvailabilityIP = highAvailabilityIP;
        this.highAvailabilityFQDN = highAvailabilityFQDN;
    }

    public String getUuid() {
        return uuid;
    }

    public String getHighAvailabilityIP() {
        return highAvailabilityIP;
    }

    public String getHighAvailabilityFQDN() {
        return highAvailabilityFQDN;
    }

    public void setHighAvailabilityIP(String highAvailabilityIP) {
        this.highAvailabilityIP = highAvailabilityIP;
    }

    public void setHighAvailabilityFQDN(String highAvailabilityFQDN) {
        this.highAvailabilityFQDN = highAvailabilityFQDN;
    }
}
