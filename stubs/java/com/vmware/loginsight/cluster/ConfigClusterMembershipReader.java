// Stand-in for the product's outside cluster library: reads the cluster's members (every node but
// those still waiting to be approved) from the current DistributedConfig section.
package com.vmware.loginsight.cluster;

import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;

import java.util.ArrayList;
import java.util.List;

public class ConfigClusterMembershipReader {
    private DistributedConfig config = new DistributedConfig();

    public void reloadConfig() {
        config = ConfigReader.getConfigSection(DistributedConfig.class);
    }

    /** The members as of the last reloadConfig. */
    public List<StrataNodeInfo> getClusterNodes() {
        List<StrataNodeInfo> nodes = new ArrayList<>();
        for (DaemonInfo daemon : config.getDaemons()) {
            if (!"JOINING".equals(daemon.getRole())) {
                nodes.add(new StrataNodeInfo(daemon.getHost(), daemon.getToken()));
            }
        }
        return nodes;
    }
}
