// Stand-in for the product's outside database library: the upgrade records, one per target version,
// that the database would hold (the overall state and one state per node), kept in memory.
package com.vmware.loginsight.database.dao.upgrade;

import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.IConfigSectionHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UpgradeDAO {
    private static final Map<String, ClusterUpgradeStatus> upgrades = new ConcurrentHashMap<>();

    private final String version;

    public UpgradeDAO(String version) {
        this.version = version;
    }

    /** One node's part in the upgrade. */
    public class NodeUpgradeStatus {
        private String token;
        private UpgradeStatus status;
        private long timestamp;
        private String message;

        public NodeUpgradeStatus(String token, UpgradeStatus status, long timestamp, String message) {
            this.token = token;
            this.status = status;
            this.timestamp = timestamp;
            this.message = message;
        }

        public String getToken() {
            return token;
        }

        public UpgradeStatus getStatus() {
            return status;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getMessage() {
            return message;
        }
    }

    /** The whole upgrade. The node list is named nodeStatuses so a subclass field of that name hides it. */
    public class ClusterUpgradeStatus {
        private List<NodeUpgradeStatus> nodeStatuses;
        private String version;
        private String masterToken;
        private UpgradeStatus clusterStatus;
        private boolean eulaAccepted;
        private String pakFileName;
        private String pakFileUrl;
        private long startedTimestamp;
        private long finishedTimestamp;

        public ClusterUpgradeStatus(List<NodeUpgradeStatus> nodeStatuses, String version, String masterToken,
                UpgradeStatus clusterStatus, boolean eulaAccepted, String pakFileName, String pakFileUrl,
                long startedTimestamp, long finishedTimestamp) {
            this.nodeStatuses = nodeStatuses;
            this.version = version;
            this.masterToken = masterToken;
            this.clusterStatus = clusterStatus;
            this.eulaAccepted = eulaAccepted;
            this.pakFileName = pakFileName;
            this.pakFileUrl = pakFileUrl;
            this.startedTimestamp = startedTimestamp;
            this.finishedTimestamp = finishedTimestamp;
        }

        public List<NodeUpgradeStatus> getNodeStatuses() {
            return nodeStatuses;
        }

        public String getVersion() {
            return version;
        }

        public String getMasterToken() {
            return masterToken;
        }

        public UpgradeStatus getClusterStatus() {
            return clusterStatus;
        }

        public boolean getEulaAccepted() {
            return eulaAccepted;
        }

        public String getPakFileName() {
            return pakFileName;
        }

        public String getPakFileUrl() {
            return pakFileUrl;
        }

        public long getStartedTimestamp() {
            return startedTimestamp;
        }

        public long getFinishedTimestamp() {
            return finishedTimestamp;
        }

        public NodeUpgradeStatus getNodeStatus(String node) throws UpgradeException {
            for (NodeUpgradeStatus status : nodeStatuses) {
                if (status.getToken().equals(node)) {
                    return status;
                }
            }
            throw new UpgradeException("Node " + node + " takes no part in the upgrade to " + version);
        }

        private ClusterUpgradeStatus copy() {
            return new ClusterUpgradeStatus(new ArrayList<>(nodeStatuses), version, masterToken, clusterStatus,
                eulaAccepted, pakFileName, pakFileUrl, startedTimestamp, finishedTimestamp);
        }
    }

    /** The upgrade that has not ended yet (pending or started), or null. */
    public static UpgradeDAO getActiveUpgrade() throws UpgradeException {
        for (ClusterUpgradeStatus upgrade : upgrades.values()) {
            if (isActive(upgrade)) {
                return new UpgradeDAO(upgrade.version);
            }
        }
        return null;
    }

    private static boolean isActive(ClusterUpgradeStatus upgrade) {
        return upgrade.clusterStatus == UpgradeStatus.Pending || upgrade.clusterStatus == UpgradeStatus.Started;
    }

    /** The database connection would be set up from the configuration; the records here live in this process. */
    public void configure(List<IConfigSectionHandler> configs) throws ConfigurationException {
        if (configs == null) {
            throw new ConfigurationException("No configuration to connect to the database with");
        }
    }

    public String getVersion() {
        return version;
    }

    public ClusterUpgradeStatus getClusterStatus() throws UpgradeException, CassandraException {
        synchronized (upgrades) {
            return record().copy();
        }
    }

    /** Records a pending upgrade to this version, with every node pending; one upgrade runs at a time. */
    public void create(String masterToken, List<String> nodeTokens, String pakFileName, String pakFileUrl)
            throws UpgradeException {
        synchronized (upgrades) {
            for (ClusterUpgradeStatus upgrade : upgrades.values()) {
                if (isActive(upgrade)) {
                    throw new UpgradeException("The upgrade to " + upgrade.version + " has not ended");
                }
            }
            List<NodeUpgradeStatus> nodes = new ArrayList<>();
            for (String token : nodeTokens) {
                nodes.add(new NodeUpgradeStatus(token, UpgradeStatus.Pending, System.currentTimeMillis(), null));
            }
            upgrades.put(version, new ClusterUpgradeStatus(nodes, version, masterToken, UpgradeStatus.Pending, false,
                pakFileName, pakFileUrl, 0, 0));
        }
    }

    /** Started marks the EULA accepted and the start time; an ending state marks the end time. */
    public void setClusterStatus(UpgradeStatus status) throws UpgradeException {
        synchronized (upgrades) {
            ClusterUpgradeStatus upgrade = record();
            upgrade.clusterStatus = status;
            if (status == UpgradeStatus.Started) {
                upgrade.eulaAccepted = true;
                upgrade.startedTimestamp = System.currentTimeMillis();
            } else if (status != UpgradeStatus.Pending) {
                upgrade.finishedTimestamp = System.currentTimeMillis();
            }
        }
    }

    public void setNodeStatus(String node, UpgradeStatus status, String message) throws UpgradeException {
        synchronized (upgrades) {
            ClusterUpgradeStatus upgrade = record();
            upgrade.nodeStatuses.set(upgrade.nodeStatuses.indexOf(upgrade.getNodeStatus(node)),
                new NodeUpgradeStatus(node, status, System.currentTimeMillis(), message));
        }
    }

    private ClusterUpgradeStatus record() throws UpgradeException {
        ClusterUpgradeStatus upgrade = upgrades.get(version);
        if (upgrade == null) {
            throw new UpgradeException("No upgrade to version " + version);
        }
        return upgrade;
    }
}
