/*
 * Serves the cluster's nodes to the API by loading the membership on each call, finding a node by
 * its token and, for a change, altering that node in the loaded copy and saving the whole
 * membership back. Reads go straight through loadConfig and find. Every write goes through the
 * synchronized update or removeNode, so writes made through this singleton run one at a time.
 */
package com.vmware.loginsight.api.providers.cluster;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.distributed.DaemonInfo;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The nodes of the cluster membership (DistributedConfig), by token. A change is written through
 * the daemon; a restart is recorded on the node for the daemon to carry out.
 */
public class ClusterNodeProvider {
    private static final ClusterNodeProvider instance = new ClusterNodeProvider();

    public static ClusterNodeProvider getInstance() {
        return instance;
    }

    public Map<String, List<DaemonInfo>> getNodesList() throws ApiProvidersException {
        // The list is wrapped under one key, so the body is a JSON object whose "nodes" member
        // holds the daemons.
        return Collections.singletonMap("nodes", loadConfig().getDaemons());
    }

    public DaemonInfo getNode(String nodeToken) throws ApiProvidersException {
        return find(loadConfig(), nodeToken);
    }

    public void restartNode(String nodeToken) throws ApiProvidersException {
        // A repeated request replaces the stored time with a newer one.
        update(nodeToken, node -> node.setRestartRequested(System.currentTimeMillis()));
    }

    public void startMaintenance(String nodeToken) throws ApiProvidersException {
        update(nodeToken, node -> node.setMaintenanceMode(true));
    }

    public void stopMaintenance(String nodeToken) throws ApiProvidersException {
        update(nodeToken, node -> node.setMaintenanceMode(false));
    }

    /** The master holds the membership itself, so only other nodes can be removed. */
    public synchronized void removeNode(String nodeToken) throws ApiProvidersException {
        DistributedConfig config = loadConfig();
        DaemonInfo node = find(config, nodeToken);
        // The check is by reference, so it matches only when getMasterDaemon returns the same
        // object that find took from this loaded config.
        if (node == config.getMasterDaemon()) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.CONFLICT,
                "The master node cannot be removed from the cluster");
        }
        config.getDaemons().remove(node);
        ApiProvidersHelper.saveConfig(config);
    }

    /**
     * Load, change and save happen under the instance lock, so two writes through this provider
     * cannot both load the same membership and have the later save drop the earlier change.
     */
    private synchronized void update(String nodeToken, Consumer<DaemonInfo> change) throws ApiProvidersException {
        DistributedConfig config = loadConfig();
        change.accept(find(config, nodeToken));
        ApiProvidersHelper.saveConfig(config);
    }

    private static DistributedConfig loadConfig() throws ApiProvidersException {
        return ApiProvidersHelper.loadConfig(DistributedConfig.class);
    }

    private static DaemonInfo find(DistributedConfig config, String nodeToken) throws ApiProvidersException {
        DaemonInfo node = config.getDaemonForToken(nodeToken);
        // A token with no node ends every lookup and change in NOT_FOUND, before anything is
        // saved.
        if (node == null) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND,
                "No node with token " + nodeToken);
        }
        return node;
    }
}
