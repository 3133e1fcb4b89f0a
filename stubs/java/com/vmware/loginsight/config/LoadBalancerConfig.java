// Stand-in for the product's outside configuration library: the load balancer's section.
package com.vmware.loginsight.config;

import java.util.LinkedHashSet;
import java.util.Set;

public class LoadBalancerConfig implements IConfigSectionHandler {
    private Set<VipConfig> vips = new LinkedHashSet<>();

    public Set<VipConfig> getVips() {
        return vips;
    }
}
