package com.vmware.loginsight.api.providers.internal;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.cluster.ClusterNodeProvider;
import com.vmware.loginsight.config.distributed.DaemonInfo;

/**
 * Node-to-node cluster actions. Other nodes are not part of this program: a node is checked and
 * restarted through the membership, as ClusterNodeProvider keeps it.
 */
public class InternalClusterProvider {
    private static final InternalClusterProvider instance = new InternalClusterProvider();

    public static InternalClusterProvider getInstance() {
        return instance;
    }

    /** The node's place in the membership: its role, and whether it is in maintenance. */
    public DaemonInfo checkNode(InternalClusterRequest request) throws ApiProvidersException {
        return ClusterNodeProvider.getInstance().getNode(request.getToken());
    }

    public void doRestart(InternalClusterRequest request) throws ApiProvidersException {
        ClusterNodeProvider.getInstance().restartNode(request.getToken());
    }
}
