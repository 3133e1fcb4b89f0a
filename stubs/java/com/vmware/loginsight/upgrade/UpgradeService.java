// Stand-in for the product's outside upgrade library: records an upgrade from its PAK, starts or
// cancels it, takes the nodes' reports and checks the result. Other nodes are not part of this
// program: they report through PUT /api/v1/upgrades/{version}/nodes/{node}.
package com.vmware.loginsight.upgrade;

import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.cassandra.CassandraUtil;
import com.vmware.loginsight.commons.Version;
import com.vmware.loginsight.commons.environment.InvalidInstallationRootDirException;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.database.dao.upgrade.UpgradeDAO;
import com.vmware.loginsight.database.dao.upgrade.UpgradeException;
import com.vmware.loginsight.database.dao.upgrade.UpgradeStatus;
import com.vmware.loginsight.services.ServiceName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpgradeService {
    /** The database version the local upgrade installs. */
    public static final String CASSANDRA_VERSION = "3.11.11";
    private static final UpgradeService instance = new UpgradeService();

    public static UpgradeService getInstance() {
        return instance;
    }

    /** Reads the PAK and records a pending upgrade to its version for every node of the membership. */
    public PakUpgrade.PakEula initializeUpgrade(PakUpgrade pak) throws UpgradeException, CassandraException, ConfigurationException {
        PakUpgrade.PakEula eula = pak.readEula();
        String running = Version.getDefaultInstance().version();
        if (!pak.isForceUpgrade() && compareVersions(eula.getVersion(), running) <= 0) {
            throw new UpgradeException("The PAK installs " + eula.getVersion() + ", which is not newer than " + running);
        }
        DistributedConfig membership = ConfigReader.getConfigSection(DistributedConfig.class);
        if (membership.getMasterDaemon() == null) {
            throw new ConfigurationException("This node is not deployed");
        }
        List<String> tokens = new ArrayList<>();
        for (DaemonInfo daemon : membership.getDaemons()) {
            if (daemon.getToken() != null) {
                tokens.add(daemon.getToken());
            }
        }
        new UpgradeDAO(eula.getVersion()).create(membership.getMasterDaemon().getToken(), tokens, pak.getPakFileName(), pak.getPakUrl());
        return eula;
    }

    public void cancelUpgrade(String version) throws ConfigurationException, CassandraException, UpgradeException {
        new UpgradeDAO(version).setClusterStatus(UpgradeStatus.Cancelled);
    }

    /** The EULA is accepted: the nodes may upgrade and report back. */
    public void beginUpgrade(String version) throws UpgradeException, CassandraException {
        new UpgradeDAO(version).setClusterStatus(UpgradeStatus.Started);
    }

    /** A node's report; the upgrade ends failed with the first failed node, completed with the last completed one. */
    public void updateNodeStatus(String version, String node, UpgradeStatus status, String message)
            throws UpgradeException, CassandraException {
        if (status == null) {
            throw new UpgradeException("A node status is required");
        }
        UpgradeDAO dao = new UpgradeDAO(version);
        dao.setNodeStatus(node, status, message);
        UpgradeDAO.ClusterUpgradeStatus upgrade = dao.getClusterStatus();
        if (upgrade.getClusterStatus() != UpgradeStatus.Started) {
            return;
        }
        if (status == UpgradeStatus.Failed) {
            dao.setClusterStatus(UpgradeStatus.Failed);
        } else if (upgrade.getNodeStatuses().stream().allMatch(n -> n.getStatus() == UpgradeStatus.Completed)) {
            dao.setClusterStatus(UpgradeStatus.Completed);
        }
    }

    /** The upgrade counts once it completed on every node. */
    public void verifyUpgrade(String version) throws ServiceUpgradeException {
        UpgradeDAO.ClusterUpgradeStatus upgrade;
        try {
            upgrade = new UpgradeDAO(version).getClusterStatus();
        } catch (UpgradeException | CassandraException e) {
            throw new ServiceUpgradeException(e.getMessage());
        }
        if (upgrade.getClusterStatus() != UpgradeStatus.Completed) {
            throw new ServiceUpgradeException("The upgrade to " + version + " is " + upgrade.getClusterStatus());
        }
    }

    public List<String> getLocalServices() {
        List<String> services = new ArrayList<>();
        for (ServiceName service : ServiceName.values()) {
            services.add(service.name());
        }
        return services;
    }

    /** This node's token and the version it runs. */
    public Map<String, String> getLocalVersion() throws DistributedConfigException {
        Map<String, String> local = new LinkedHashMap<>();
        local.put("token", ConfigReader.getConfigSection(DistributedConfig.class).getDaemonForCurrentHost().getToken());
        local.put("version", Version.getDefaultInstance().version());
        return local;
    }

    /** The version the cluster runs: every node runs this build until an upgrade installs another. */
    public Map<String, String> getVersion() {
        Map<String, String> version = new LinkedHashMap<>();
        version.put("version", Version.getDefaultInstance().version());
        return version;
    }

    public void upgradeLocalCassandraVersion() throws IOException, InvalidInstallationRootDirException {
        CassandraUtil.instance().setCassandraVersion(CASSANDRA_VERSION);
    }

    /** Dotted versions, part by part as numbers where they are numbers. */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("[.-]");
        String[] y = b.split("[.-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0";
            String q = i < y.length ? y[i] : "0";
            int c = p.matches("\\d+") && q.matches("\\d+") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
