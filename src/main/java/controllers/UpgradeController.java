/*
 * Serves the cluster upgrade REST API: it starts an upgrade from an uploaded or downloaded PAK,
 * accepts or declines its EULA, reports cluster and per-node upgrade status, verifies an upgrade,
 * and reports versions. Most handlers first resolve a configured UpgradeDAO through
 * getStateManager and then delegate to the UpgradeService singleton. Checked failures are turned
 * into ApiProvidersException with UPGRADE_ERROR and an HTTP code, and handlers that return futures
 * wrap them in CompletionException. The expected sequence is initializeUpgrade, which returns the
 * EULA, then acceptEula on a Pending upgrade to begin or cancel it, then polling getUpgradeStatus.
 */
package controllers;

import com.google.inject.Inject;
import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.PakEulaResponse;
import com.vmware.loginsight.api.UpgradeListServicesResponse;
import com.vmware.loginsight.api.errors.CommonErrors;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.upgrade.AcceptEulaRequest;
import com.vmware.loginsight.api.providers.upgrade.InitiateUpgradeRequest;
import com.vmware.loginsight.api.providers.upgrade.UpgradeError;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.RetryableOperation;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.license.SystemLicenseState;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.UpgradeConfig;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeType;
import com.vmware.loginsight.database.cache.LicenseCheck;
import com.vmware.loginsight.database.dao.upgrade.UpgradeDAO;
import com.vmware.loginsight.database.dao.upgrade.UpgradeException;
import com.vmware.loginsight.database.dao.upgrade.UpgradeStatus;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.upgrade.PakUpgrade;
import com.vmware.loginsight.upgrade.ServiceUpgradeException;
import com.vmware.loginsight.upgrade.UpgradeService;
import com.vmware.loginsight.upgrade.UpgradeSetStatusRequest;
import com.vmware.loginsight.web.thrift.ThriftStubsRegistry;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

import play.api.mvc.PlayBodyParsers;
import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

/**
 * Raw body parsing is the class default, and handlers that need JSON decode it through parseBody;
 * initializeUpgrade replaces it with PakFileBodyParser to allow large PAK uploads.
 */
@BodyParser.Of( BodyParser.Raw.class )
@LifeCycle.Supported
public class UpgradeController extends APIController {
    private static final Logger logger = CustomLogger.getLogger(UpgradeController.class);
    public static final String TOKEN_FILE = "upgradeToken.json";
    /**
     * Appended in initializeUpgrade to any PAK file name that does not already end with it; the
     * check is case-sensitive.
     */
    private static final String PAK_FILE_EXTENSION = ".pak";
    // Timeout for getting cluster status from Cassandra.
    public static long CLUSTER_STATUS_RETRY_DELAY = TimeUnit.SECONDS.toMillis(10);
    /**
     * Passed to RetryableOperation together with CLUSTER_STATUS_RETRY_DELAY in getUpgradeStatus;
     * both are public and non-final, so other code can change them.
     */
    public static int CLUSTER_STATUS_RETRY_COUNT = 30;
    /**
     * 1024 * 1024 * 1024 = 1073741824 bytes, which still fits in an int (maximum 2147483647);
     * PakFileBodyParser uses it for both of its limits.
     */
    public static final int PAK_FILE_MAX_SIZE = 1024 * 1024 * 1024; // 1Gb

    /**
     * Wraps one node's status so getNodeStatus can pass it to ok().
     */
    public static class NodeUpgradeStatusResponse {
        public UpgradeDAO.NodeUpgradeStatus status;
        public NodeUpgradeStatusResponse(UpgradeDAO.NodeUpgradeStatus status) {
            this.status = status;
        }
    }

    /**
     * Maps a version path segment to a ready UpgradeDAO. The literal "current" selects the active
     * upgrade and gives 404 with NO_UPGRADE_IN_PROGRESS when there is none; any other string goes
     * straight to the UpgradeDAO constructor with no lookup here. Either way the DAO is configured
     * before it is returned.
     */
    private static UpgradeDAO getStateManager(String upgradeVersion) throws ApiProvidersException {
        HashMap<String, Enum<?>> errorDetails = new HashMap<>();

        UpgradeDAO upgrade;
        if (upgradeVersion.equals("current")) {
            try {
                upgrade = UpgradeDAO.getActiveUpgrade();
            } catch (UpgradeException e) {
                // A lookup failure gives 500 with empty details, which is different from the 404
                // for "no active upgrade".
                throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, ErrorBody.ErrorCode.UPGRADE_ERROR,
                        errorDetails, e.getMessage());
            }
            if (upgrade == null) {
                errorDetails.put("upgrade", UpgradeError.NO_UPGRADE_IN_PROGRESS);
                throw new ApiProvidersException(HttpResponseCode.NOT_FOUND, ErrorBody.ErrorCode.UPGRADE_ERROR,
                        errorDetails, "No upgrade in progress.");
            }
        } else {
            upgrade = new UpgradeDAO(upgradeVersion);
        }

        try {
            // Configuration is applied here so every caller receives a DAO it can query at once; a
            // ConfigurationException becomes a 500.
            upgrade.configure(APIConfigManager.getInstance().getCurrentConfigurations());
        } catch (ConfigurationException e) {
            logger.error("Configuration error", e);
            throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, ErrorBody.ErrorCode.UPGRADE_ERROR,
                    errorDetails, e.getMessage());
        }
        return upgrade;
    }

    @Authentication.Restriction( permission = "INTERNAL", access = Capability.Access.NONE)
    @LifeCycle.Internal
    public Result setNodeStatus(Http.Request request, String upgradeVersion, String node) throws CassandraException, ApiProvidersException {
        HashMap<String, Enum<?>> errorDetails = new HashMap<>();
        try {
            UpgradeSetStatusRequest upgradeSetStatusRequest = parseBody(request, UpgradeSetStatusRequest.class);

            UpgradeService.getInstance().updateNodeStatus(upgradeVersion, node, upgradeSetStatusRequest.status, upgradeSetStatusRequest.message);
        } catch (UpgradeException e) {
            logger.error("Failed to set node status", e);
            throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, ErrorBody.ErrorCode.UPGRADE_ERROR,
                    errorDetails, e.getMessage());
        }

        return ok();
    }

    @Authentication.Authenticated
    public CompletableFuture<Result> getUpgradeStatus(String upgradeVersion) throws ApiProvidersException {
        // Resolved before supplyAsync, so a missing or misconfigured upgrade is thrown by this
        // method itself rather than through the future.
        UpgradeDAO stateManager = getStateManager(upgradeVersion);
        // supplyAsync with no executor runs on the common ForkJoinPool, so a long retry loop
        // occupies one of its threads.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return new RetryableOperation<Result>("get cluster status",
                        CLUSTER_STATUS_RETRY_COUNT, CLUSTER_STATUS_RETRY_DELAY) {
                    @Override
                    protected Result call() throws Exception {
                        return ok(new ClusterUpgradeStatusResponse(stateManager.getClusterStatus()));
                    }

                    // Only CassandraException goes to the base retry handling; any other exception
                    // is rethrown and ends the loop on the first attempt.
                    @Override
                    protected void handleException(Exception e) throws Exception {
                        if (e instanceof CassandraException) {
                            super.handleException(e);
                        } else {
                            throw e;
                        }
                    }
                }.run();
            } catch (UpgradeException e) {
                logger.error("Failed to retrieve upgrade status", e);
                // Wrapping in CompletionException lets the future complete exceptionally with the
                // ApiProvidersException as its cause.
                throw new CompletionException(new ApiProvidersException(HttpResponseCode.NOT_FOUND,
                        ErrorBody.ErrorCode.UPGRADE_ERROR, new HashMap<>(), e.getMessage()));
            } catch (RetryableOperation.RetryableOperationException e) {
                logger.error("Failed to retrieve upgrade status. Could not get successful results from Cassandra within the timeout.", e);
                throw new CompletionException(new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR,
                        ErrorBody.ErrorCode.UPGRADE_ERROR, new HashMap<>(), e.getMessage()));
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
    }

    @Authentication.Restriction( permission = "CLUSTER", access = Capability.Access.VIEW)
    @LifeCycle.Internal
    public Result getNodeStatus(String upgradeVersion, String node) throws ApiProvidersException {
        UpgradeDAO stateManager = getStateManager(upgradeVersion);
        try {
            return ok(new NodeUpgradeStatusResponse(stateManager.getClusterStatus().getNodeStatus(node)));
        } catch (UpgradeException e) {
            logger.error("Error retrieving node status (Upgrade)", e);
            throw new ApiProvidersException(HttpResponseCode.NOT_FOUND, ErrorBody.ErrorCode.UPGRADE_ERROR,
                    new HashMap<>(), e.getMessage());
        } catch (CassandraException e) {
            logger.error("Error retrieving node status (Cassandra)", e);
            throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, ErrorBody.ErrorCode.UPGRADE_ERROR,
                    new HashMap<>(), e.getMessage());
        }
    }

    /**
     * Asks the local daemon over Thrift for its node type. Only STANDALONE passes; any other type
     * gives 400 with the type under "nodeType", and a Thrift failure gives 500.
     */
    private static void failIfNotMaster() throws ApiProvidersException {
        HashMap<String, Enum<?>> errorDetails = new HashMap<>();
        try {
            final DaemonCommands.Iface stub = ThriftStubsRegistry
                    .getClientStub(ServiceName.DAEMON_SERVICE, "getNodeType");
            final StrataNodeType nodeType = stub.getNodeType();
            if (nodeType != StrataNodeType.STANDALONE) {
                logger.error("Trying to upgrade from node of type: " + nodeType +
                        ". Cluster upgrade can only be performed from master node.");
                errorDetails.put("nodeType", nodeType);
                throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.UPGRADE_ERROR,
                        errorDetails, "Cluster upgrade can only be performed from master node.");
            }
        } catch (TException e) {
            logger.error("Failed to get node type", e);
            throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, ErrorBody.ErrorCode.UPGRADE_ERROR,
                    errorDetails, "Failed to get node type.");
        }
    }

    private static void failIfNotLicensed() throws ApiProvidersException {
        // A missing UPGRADE license capability gives 400; this call passes no details map.
        if (!LicenseCheck.getInstance().isLicensedFor(SystemLicenseState.LicenseCapability.UPGRADE)) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.UPGRADE_ERROR,
                    "The setup is not licensed for upgrade.");
        }
    }

    public static class PakFileBodyParser extends BodyParser.Raw {
        @Inject
        public PakFileBodyParser(PlayBodyParsers playBodyParsers) {
            super(playBodyParsers, PAK_FILE_MAX_SIZE, PAK_FILE_MAX_SIZE);
        }
    }
    // Initializes (async) an upgrade for the specified PAK and returns its EULA.
    @Authentication.Restriction( permission = "CLUSTER", access = Capability.Access.EDIT)
    @BodyParser.Of( PakFileBodyParser.class )
    public CompletableFuture<Result> initializeUpgrade(Http.Request request) throws ApiProvidersException {
        // Both checks run synchronously, before the body is read, so a rejected node or license
        // fails the call without starting async work.
        failIfNotMaster();
        failIfNotLicensed();

        InitiateUpgradeRequest initiateUpgradeRequest;
        // An octet-stream body is read as a raw file and only that file's own name is taken as
        // pakFileName. Any other content type is parsed as a JSON InitiateUpgradeRequest, which
        // may carry pakUrl, pakFileName or both.
        String contentType = request.header("Content-Type").orElse(null);
        if (contentType != null && contentType.startsWith("application/octet-stream")) {
            File pakFile = request.body().asRaw().asFile();
            initiateUpgradeRequest = new InitiateUpgradeRequest(pakFile.getName());
        } else {
            initiateUpgradeRequest = parseBody(request, InitiateUpgradeRequest.class);
        }
        return CompletableFuture.supplyAsync(() -> {
            try {
                HashMap<String, Enum<?>> errorDetails = new HashMap<>();
                // When only a URL is given, the name comes from the last segment of its path. For
                // example, a URL whose path is /dir/pkg-2.0.pak and that has a query string yields
                // pkg-2.0.pak, because getPath excludes the query.
                if (!StringUtils.empty(initiateUpgradeRequest.pakUrl) && StringUtils.empty(initiateUpgradeRequest.pakFileName)) {
                    try {
                        initiateUpgradeRequest.pakFileName =
                                new File(new URL(initiateUpgradeRequest.pakUrl).getPath()).getName();
                    } catch (MalformedURLException e) {
                        errorDetails.put("pakUrl", UpgradeError.MALFORMED_URL);
                        throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST,
                                ErrorBody.ErrorCode.UPGRADE_ERROR, errorDetails, "Malformed url.");
                    }
                }
                // Reached when neither source gave a name, including a URL whose path is just "/",
                // since File("/").getName() is empty. The result is 400 with FIELD_REQUIRED under
                // "pakUrl".
                if (StringUtils.empty(initiateUpgradeRequest.pakFileName)) {
                    errorDetails.put("pakUrl", CommonErrors.FieldErrors.FIELD_REQUIRED);
                    throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST,
                            ErrorBody.ErrorCode.UPGRADE_ERROR, errorDetails, "A PAK URL or file name is required.");
                }
                // "pkg" becomes "pkg.pak" and "pkg.pak" is unchanged, but "pkg.PAK" becomes
                // "pkg.PAK.pak" because endsWith is case-sensitive.
                initiateUpgradeRequest.pakFileName = initiateUpgradeRequest.pakFileName +
                        (initiateUpgradeRequest.pakFileName.endsWith(PAK_FILE_EXTENSION) ? "" : PAK_FILE_EXTENSION);

                PakUpgrade pakUpgrade;
                try {
                    // The force flag is read from UpgradeConfig. A missing UpgradeConfig gives a
                    // 500 through the two-argument ApiProvidersException form, which carries no
                    // UPGRADE_ERROR code.
                    pakUpgrade = new PakUpgrade(initiateUpgradeRequest.pakFileName, APIConfigManager.getInstance().getConfiguration(UpgradeConfig.class).isForceUpgradeEnabled());
                } catch (MissingConfigurationException e) {
                    logger.error("Invalid configuration", e);
                    throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, e.getMessage());
                }
                // The download happens only when a URL was supplied; for an upload or a bare file
                // name, PakUpgrade receives just the name.
                if (!StringUtils.empty(initiateUpgradeRequest.pakUrl)) {
                    try {
                        pakUpgrade.downloadPak(APIConfigManager.getInstance().getConfiguration(DistributedConfig.class), initiateUpgradeRequest.pakUrl);
                    } catch (MissingConfigurationException | DistributedConfigException e) {
                        logger.error("Invalid configuration", e);
                        throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, ErrorBody.ErrorCode.UPGRADE_ERROR, errorDetails, e.getMessage());
                    } catch (UpgradeException e) {
                        logger.error("Failed to download PAK file", e);
                        throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, ErrorBody.ErrorCode.UPGRADE_ERROR, errorDetails, e.getMessage());
                    }
                }
                PakUpgrade.PakEula eula = null;
                try {
                    // UpgradeService registers the upgrade and returns the PAK's EULA. Any of the
                    // three listed exceptions gives 500.
                    eula = UpgradeService.getInstance().initializeUpgrade(pakUpgrade);
                } catch (UpgradeException | CassandraException | ConfigurationException e) {
                    logger.error("Failed to initialize upgrade", e);
                    throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, ErrorBody.ErrorCode.UPGRADE_ERROR, errorDetails, e.getMessage());
                }
                // The response carries the EULA text and the PAK version; that version is the
                // value the client later passes to acceptEula.
                return ok(new PakEulaResponse(eula.getEula(), eula.getVersion()));
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
    }

    @Authentication.Restriction( permission = "CLUSTER", access = Capability.Access.EDIT)
    public CompletableFuture<Result> acceptEula(Http.Request request, String upgradeVersion) throws ApiProvidersException {
        // if accepted is false, cancels the upgrade, otherwise it begins it
        AcceptEulaRequest acceptEulaRequest = parseBody(request, AcceptEulaRequest.class);
        // The body is validated before the upgrade is resolved, so a malformed request fails
        // before any state is read.
        acceptEulaRequest.validateAcceptEulaRequest();

        UpgradeDAO stateManager = getStateManager(upgradeVersion);

        try {
            // The EULA can be answered only while the upgrade is Pending. Cancelled gives 403
            // CANCELLED and every other status gives 403 STARTED with that status in the message.
            // Each getClusterStatus call here is a separate read.
            if (stateManager.getClusterStatus().getClusterStatus() != UpgradeStatus.Pending) {
                HashMap<String, Enum<?>> errorDetails = new HashMap<>();
                switch (stateManager.getClusterStatus().getClusterStatus()) {
                    case Cancelled:
                        errorDetails.put("state", UpgradeError.CANCELLED);
                        throw new ApiProvidersException(HttpResponseCode.FORBIDDEN,
                                ErrorBody.ErrorCode.UPGRADE_ERROR, errorDetails,
                                "Cannot accept/decline EULA when an upgrade has been cancelled.");
                    default:
                        errorDetails.put("state", UpgradeError.STARTED);
                        throw new ApiProvidersException(HttpResponseCode.FORBIDDEN,
                                ErrorBody.ErrorCode.UPGRADE_ERROR, errorDetails,
                                "Cannot accept/decline EULA after an upgrade has begun. Status: " +
                                        stateManager.getClusterStatus().getClusterStatus());
                }
            }
        } catch (UpgradeException | CassandraException e) {
            logger.error("Failed to update eula", e);
            throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, ErrorBody.ErrorCode.UPGRADE_ERROR, new HashMap<>(), e.getMessage());
        }

        // accepted set to false declines the EULA and cancels the upgrade. Either branch then
        // returns the status future for the same path segment.
        if (!acceptEulaRequest.accepted) {
            //  Decline EULA
            try {
                // stateManager.getVersion() is used rather than upgradeVersion, so "current" is
                // passed on as the resolved version.
                UpgradeService.getInstance().cancelUpgrade(stateManager.getVersion());
            } catch (ConfigurationException | CassandraException | UpgradeException e) {
                logger.error("Failed to cancel upgrade", e);
                throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, ErrorBody.ErrorCode.UPGRADE_ERROR, new HashMap<>(), e.getMessage());
            }
            return getUpgradeStatus(upgradeVersion);
        }

        // Accept Eula
        try {
            // Any exception raised while beginning the upgrade, or raised synchronously by
            // getUpgradeStatus, becomes a 500 here.
            UpgradeService.getInstance().beginUpgrade(stateManager.getVersion());
            return getUpgradeStatus(upgradeVersion);
        } catch (Exception e) {
            logger.error("Failed to begin upgrade", e);
            throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, ErrorBody.ErrorCode.UPGRADE_ERROR, new HashMap<>(), e.getMessage());
        }
    }

    @Authentication.Restriction( permission = "CLUSTER", access = Capability.Access.EDIT)
    @LifeCycle.Internal
    public Result verify(String upgradeVersion) throws ApiProvidersException {
        UpgradeDAO stateManager = getStateManager(upgradeVersion);

        try {
            UpgradeService.getInstance().verifyUpgrade(stateManager.getVersion());
        } catch (ServiceUpgradeException e) {
            logger.error("Upgrade verification failed", e);
            throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, ErrorBody.ErrorCode.UPGRADE_ERROR, new HashMap<>(), e.getMessage());
        }
        return ok();
    }

    @Authentication.Restriction( permission = "CLUSTER", access = Capability.Access.VIEW)
    @LifeCycle.Internal
    public Result getLocalServices(String upgradeVersion) throws ApiProvidersException {
        return ok(new UpgradeListServicesResponse(UpgradeService.getInstance().getLocalServices()));
    }

    @Authentication.Restriction( permission = "CLUSTER", access = Capability.Access.VIEW)
    public Result localVersion() throws ApiProvidersException {
        try {
            return ok(UpgradeService.getInstance().getLocalVersion());
        } catch (DistributedConfigException e) {
            logger.error("Error retrieving current node status", e);
            throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, ErrorBody.ErrorCode.UPGRADE_ERROR, new HashMap<>(), e.getMessage());
        }
    }

    @Authentication.Authenticated
    public Result version() throws ApiProvidersException {
        try {
            return ok(UpgradeService.getInstance().getVersion());
        } catch (Exception e) {
            logger.error("Error retrieving current cluster status", e);
            throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, ErrorBody.ErrorCode.UPGRADE_ERROR, new HashMap<>(), e.getMessage());
        }
    }

    private static File getTempDir() {
        return new File(File.separatorChar+"tmp");
    }
}
