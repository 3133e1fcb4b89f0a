// Stand-in for the product's daemon Thrift service definition: the calls the API server makes on
// the daemon. InProcessDaemon answers them in this process.
package com.vmware.loginsight.daemon.protocol.commands;

import com.vmware.loginsight.stats.ClusterStatsRequest;
import com.vmware.loginsight.stats.ClusterStatsResponse;

import org.apache.thrift.TException;

public class DaemonCommands {
    public interface Iface {
        SetConfigResult setConfig(SetConfigRequest request) throws TException;

        StrataNodeType getNodeType() throws TException;
        ClusterStatsResponse getClusterStats(ClusterStatsRequest request) throws TException;
    }
}
