// Stand-in for the product's outside configuration library: the cluster membership section. No
// daemon means the node has not been deployed yet.
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.config.distributed.DistributedConfigException;

import java.util.ArrayList;
import java.util.List;

public class DistributedConfig implements IConfigSectionHandler {
    private List<DaemonInfo> daemons = new ArrayList<>();

    public List<DaemonInfo> getDaemons() {
        return daemons;
    }

    /** More than one node. */
    public boolean getIsDistributedMode() {
        return daemons.size() > 1;
    }

    /** The master: the node in the STANDALONE role; null before deployment. */
    public DaemonInfo getMasterDaemon() {
        return daemons.stream().filter(d -> "STANDALONE".equals(d.getRole())).findFirst().orElse(null);
    }

    /** This node: the one whose host is empty or an address of this machine. */
    public DaemonInfo getDaemonForCurrentHost() throws DistributedConfigException {
        for (DaemonInfo daemon : daemons) {
            if (StringUtils.empty(daemon.getHost()) || NetUtils.LOCALHOST.equals(daemon.getHost())
                    || NetUtils.containsIp(daemon.getHost())) {
                return daemon;
            }
        }
        throw new DistributedConfigException("This host is not a node of the cluster");
    }

    /** The node with that token, or null. */
    public DaemonInfo getDaemonForToken(String token) {
        return daemons.stream().filter(d -> token != null && token.equals(d.getToken())).findFirst().orElse(null);
    }
}
