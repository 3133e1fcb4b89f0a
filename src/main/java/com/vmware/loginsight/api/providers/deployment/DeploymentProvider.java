/*
 * Moves this node out of the unknown state, in which the membership saved in DistributedConfig
 * lists no daemon. setupStandalone saves a first administrator and adds this host as a STANDALONE
 * daemon; joinExisting adds the master and this host, the latter as JOINING under a fresh token;
 * approveWorker replaces any entry with the worker's address or token by a WORKER entry. The
 * public steps that change the membership are synchronized on the one instance, and the two deploy
 * steps call notifyAll so that threads blocked in waitUntilStarted recheck and return once the
 * membership is no longer empty.
 */
package com.vmware.loginsight.api.providers.deployment;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.database.dao.DirectoryManager;
import com.vmware.loginsight.database.dao.RBACRoleDAO;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Deploys this node. Until then it is an unknown instance: the cluster membership
 * (DistributedConfig) holds no node. A node becomes a standalone master with its first
 * administrator, or joins an existing master; a master admits the workers that join it.
 */
public class DeploymentProvider {
    private static final DeploymentProvider instance = new DeploymentProvider();
    /**
     * How long waitUntilStarted blocks before answering SERVICE_UNAVAILABLE: 30000 ms.
     */
    private static final long START_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(30);

    public static DeploymentProvider getInstance() {
        return instance;
    }

    public boolean isUnknownInstance() {
        // Reads the saved membership on each call, so the node counts as deployed as soon as any
        // daemon has been written, whether STANDALONE or JOINING.
        return ConfigReader.getConfigSection(DistributedConfig.class).getDaemons().isEmpty();
    }

    /** Creates the local administrator, in the built-in role with every capability, and makes this node a standalone master. */
    public synchronized void setupStandalone(DeployMasterRequest request) throws ApiProvidersException {
        // A null body or a missing user.userName or user.password fails with BAD_REQUEST before
        // anything is saved; email is not required.
        validate(new ValidationErrors().required("user.userName", "user.password"), request, "Admin user fields are incorrect.");
        User account = new User(request.user.userName, RBACUserDAO.LOCAL);
        account.setEmail(request.user.email);
        account.setPassword(request.user.password);
        // The administrator gets a new random id and the id of the super-admin role.
        RBACUser admin = new RBACUser(UUID.randomUUID(), account);
        admin.getRoleIds().add(RBACRoleDAO.getSuperAdminRole().getId());
        new RBACUserDAO(DirectoryManager.getInstance().makeDirectoryProviders()).saveUser(admin);
        // The administrator is saved before the membership, so if saving the user throws, the node
        // stays unknown.
        addToMembership(new DaemonInfo(UUID.randomUUID().toString(), NetUtils.getIPForCurrentHost(), "STANDALONE"));
        // Wakes the threads waiting in waitUntilStarted, which wait on this same monitor.
        notifyAll();
    }

    /** Records the master and this node, waiting for the master's approval. */
    public synchronized DeployResponse joinExisting(JoinClusterRequest request) throws ApiProvidersException {
        validate(new ValidationErrors().required("masterFQDN"), request, "Master address is incorrect.");
        DeployResponse response = new DeployResponse();
        // The token returned is the one this node records for itself; the master's entry has no
        // token and uses the address given.
        response.workerToken = UUID.randomUUID().toString();
        response.masterFQDN = request.masterFQDN;
        addToMembership(new DaemonInfo(null, request.masterFQDN, "STANDALONE"),
            new DaemonInfo(response.workerToken, NetUtils.getIPForCurrentHost(), "JOINING"));
        notifyAll();
        return response;
    }

    /** Waits until this node is deployed. */
    public synchronized void waitUntilStarted() throws ApiProvidersException {
        long deadline = System.currentTimeMillis() + START_TIMEOUT_MILLIS;
        try {
            // Loops because wait can return before the membership changes; each wait lasts the
            // time left to the deadline, and the membership is rechecked after every wake.
            while (isUnknownInstance() && System.currentTimeMillis() < deadline) {
                wait(deadline - System.currentTimeMillis());
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait with the flag restored, and the node's state at that
            // moment decides the answer.
            Thread.currentThread().interrupt();
        }
        if (isUnknownInstance()) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.SERVICE_UNAVAILABLE,
                "The server has not been deployed.");
        }
    }

    /** Admits the worker into the membership, in place of an earlier entry with its address or token. */
    public synchronized ApproveWorkerResponse approveWorker(ApproveWorkerRequest request) throws ApiProvidersException {
        // Only workerAddress is required; without a token one is made up here, and the token is
        // returned either way.
        validate(new ValidationErrors().required("workerAddress"), request, "Worker address is incorrect.");
        ApproveWorkerResponse response = new ApproveWorkerResponse();
        response.workerAddress = request.workerAddress;
        response.workerToken = request.workerToken != null ? request.workerToken : UUID.randomUUID().toString();
        DistributedConfig config = ApiProvidersHelper.loadConfig(DistributedConfig.class);
        // Drops any earlier entry sharing the address or the token, so approving the same worker
        // twice leaves a single WORKER entry.
        config.getDaemons().removeIf(d -> response.workerAddress.equals(d.getHost()) || response.workerToken.equals(d.getToken()));
        config.getDaemons().add(new DaemonInfo(response.workerToken, response.workerAddress, "WORKER"));
        ApiProvidersHelper.saveConfig(config);
        return response;
    }

    private static void addToMembership(DaemonInfo... daemons) throws ApiProvidersException {
        // Loads, appends and saves the whole config; the synchronized callers keep these steps
        // from interleaving with each other.
        DistributedConfig config = ApiProvidersHelper.loadConfig(DistributedConfig.class);
        for (DaemonInfo daemon : daemons) {
            config.getDaemons().add(daemon);
        }
        ApiProvidersHelper.saveConfig(config);
    }

    private static void validate(ValidationErrors errors, Object request, String message) throws ApiProvidersException {
        // A missing body is reported with the message alone; otherwise the required paths are
        // checked and their errors go with the message.
        if (request == null) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                ErrorBody.ErrorCode.FIELD_ERROR, message);
        }
        if (errors.validate(request).hasErrors()) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                ErrorBody.ErrorCode.FIELD_ERROR, errors.getErrors(), message);
        }
    }
}
