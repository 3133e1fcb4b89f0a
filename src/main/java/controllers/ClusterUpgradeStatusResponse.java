/*
 * Builds a response copy of a stored cluster upgrade status that adds readable date strings next
 * to the raw timestamps. This covers the cluster's start and finish and every node entry. The
 * constructor wraps the DAO status, and each wrapper copies its source's fields into itself and
 * formats the dates once during construction.
 */
package controllers;

import com.vmware.loginsight.commons.DateTimeUtils;
import com.vmware.loginsight.database.dao.upgrade.UpgradeDAO;

import java.util.ArrayList;
import java.util.List;

public class ClusterUpgradeStatusResponse {

    private static class NodeUpgradeStatusResponseComponent extends UpgradeDAO.NodeUpgradeStatus {
        private String timestampString;

        public NodeUpgradeStatusResponseComponent(UpgradeDAO.NodeUpgradeStatus nodeUpgradeStatus) {
            // NodeUpgradeStatus is an inner class of UpgradeDAO, so its constructor needs an
            // enclosing instance; a fresh UpgradeDAO is created only to qualify the super call.
            new UpgradeDAO("").super(
                    nodeUpgradeStatus.getToken(),
                    nodeUpgradeStatus.getStatus(),
                    nodeUpgradeStatus.getTimestamp(),
                    nodeUpgradeStatus.getMessage());
            // Formatting runs after the super call so the copied timestamp is already set.
            addDateFormatToResponse();
        }

        private void addDateFormatToResponse() {
            timestampString = DateTimeUtils.convertLongToFormattedDate(super.getTimestamp());
        }

    }

    private static class ClusterUpgradeStatusResponseComponent extends UpgradeDAO.ClusterUpgradeStatus {
        /**
         * Holds the wrapped node entries, each carrying its own formatted timestamp, alongside the
         * raw list kept by the superclass.
         */
        private List<NodeUpgradeStatusResponseComponent> nodeStatuses;
        private String startedString;
        private String finishedString;

        public ClusterUpgradeStatusResponseComponent(UpgradeDAO.ClusterUpgradeStatus clusterUpgradeStatus) {
            new UpgradeDAO("").super(
                    clusterUpgradeStatus.getNodeStatuses(),
                    clusterUpgradeStatus.getVersion(),
                    clusterUpgradeStatus.getMasterToken(),
                    clusterUpgradeStatus.getClusterStatus(),
                    clusterUpgradeStatus.getEulaAccepted(),
                    clusterUpgradeStatus.getPakFileName(),
                    clusterUpgradeStatus.getPakFileUrl(),
                    clusterUpgradeStatus.getStartedTimestamp(),
                    clusterUpgradeStatus.getFinishedTimestamp());
            addDateFormatToResponse();
        }

        private void addDateFormatToResponse() {
            long started = super.getStartedTimestamp();
            long finished = super.getFinishedTimestamp();
            startedString = DateTimeUtils.convertLongToFormattedDate(started);
            finishedString = DateTimeUtils.convertLongToFormattedDate(finished);
            nodeStatuses = new ArrayList<>();
            // Every node status from the copied list is wrapped, so the node count matches the
            // source.
            for (UpgradeDAO.NodeUpgradeStatus item : super.getNodeStatuses()) {
                nodeStatuses.add(new NodeUpgradeStatusResponseComponent(item));
            }
        }
    }

    private ClusterUpgradeStatusResponseComponent status;

    public ClusterUpgradeStatusResponse(UpgradeDAO.ClusterUpgradeStatus clusterUpgradeStatus) {
        this.status = new ClusterUpgradeStatusResponseComponent(clusterUpgradeStatus);
    }
}
