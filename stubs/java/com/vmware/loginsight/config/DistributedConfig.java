// Stand-in for the product's outside configuration library: the cluster membership section. No
// daemon means the node has not been deployed yet.
package com.vmware.loginsight.config;

import com.vmware.loginsight.config.distributed.DaemonInfo;

import java.util.ArrayList;
import java.util.List;

public class DistributedConfig implements IConfigSectionHandler {
    private List<DaemonInfo> daemons = new ArrayList<>();

    public List<DaemonInfo> getDaemons() {
        return daemons;
    }
}
