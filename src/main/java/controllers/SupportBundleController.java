/*
 * Exposes the support bundle REST endpoints: generating a bundle for this node or for a set of
 * cluster nodes, downloading a bundle by numeric ID or "latest", and deleting or cancelling one.
 * Generation and download calls wrap their work in a SupportBundleRequest that carries a
 * CompletableFuture, hand it to the shared DownloadExecutor instance and return the future, so the
 * controller returns before the work ends. Each read of executor state that is followed by a
 * submit or a cancel happens in a block synchronized on the executor, so other callers see ID
 * choice, conflict checks and queuing as one step. Input errors surface as ApiProvidersException
 * with a support bundle error detail.
 */
package controllers;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.errors.support.SupportBundleError;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.api.providers.support.SerializableBundleRequest;
import com.vmware.loginsight.api.providers.support.SupportBundleErrorDetail;
import com.vmware.loginsight.api.providers.support.SupportBundleProvider;
import com.vmware.loginsight.cluster.ConfigClusterMembershipReader;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.Capability;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.collections.CollectionUtils;
import org.apache.logging.log4j.Logger;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

/**
 * The API controller of support bundle.
 */

@BodyParser.Of(value = BodyParser.Raw.class)
@LifeCycle.TechPreview
@Authentication.Restriction(permission = "CLUSTER", access = Capability.Access.VIEW)
public class SupportBundleController extends APIController {
    private static final Logger logger = CustomLogger.getLogger(SupportBundleController.class);
    /**
     * Compared case-insensitively against the ID path segment, so "LATEST" and "Latest" also
     * select the newest bundle.
     */
    private static final String SB_LATEST = "latest";

    /**
     * Generates new bundle.
     * @throws ApiProvidersException if the request is malformed
     */
    public CompletableFuture<Result> newBundle(Http.Request request) throws ApiProvidersException {

        SerializableBundleRequest bundleRequest = parseDefaultBody(request, SerializableBundleRequest.class);
        // Validation errors are collected on the parsed object rather than thrown during parsing,
        // and any non-empty list becomes a 400 that carries the field errors.
        ValidationErrors vErrors = bundleRequest.getValidationErrors();
        if (vErrors.getErrors().size() > 0) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR, vErrors.getErrors(),
                    "Some fields have incorrect values");
        }

        CompletableFuture <Result> resultFuture = new CompletableFuture<>();
        DownloadExecutor executor = DownloadExecutor.getInstance();
        // Holding the executor's lock from reading the generating IDs until execute keeps another
        // request from changing them between the check and the submit.
        synchronized (executor) {
            SupportBundleRequest generateReq = null;
            if (bundleRequest.getCollect() == SerializableBundleRequest.CollectNode.SINGLE) {
                logger.info("Single node support bundle is requested");
                // A local ID of 0 makes SupportBundleRequest take a fresh seconds-since-epoch ID
                // and mark itself for generation; any other value is reused as the bundle ID.
                generateReq = new SupportBundleRequest(executor.getGeneratingLocalID(), bundleRequest.getTimeout().intValue(), resultFuture);
            } else {
                logger.info("Distributed support bundle is requested");
                List<Pair<String, String>> nodes = null;
                // LIST narrows the cluster to the given node tokens, while any other non-single
                // mode passes null, which selects every cluster node.
                if (bundleRequest.getCollect() == SerializableBundleRequest.CollectNode.LIST) {
                    nodes = getRequestedNodes(bundleRequest.getNodes());
                } else {
                    nodes = getRequestedNodes(null);
                }
                // This list is empty when no token in a LIST filter matches a cluster node, or
                // when the cluster config yields no nodes.
                if (nodes.isEmpty()) {
                    throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                            ErrorBody.ErrorCode.SUPPORT_BUNDLE_ERROR,
                            new SupportBundleErrorDetail(SupportBundleError.INVALID_PARAM_NODES, null),
                            "There are no nodes corresponding to the requested filter");
                }
                long globalID = executor.getGeneratingGlobalID();
                // A nonzero global ID with a different node set gives a 409 that carries that ID;
                // the same node set, in any order, falls through and the new request is built with
                // that same global ID.
                if (globalID > 0 && !compareRequests(nodes)) {
                    throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.CONFLICT,
                            ErrorBody.ErrorCode.SUPPORT_BUNDLE_ERROR,
                            new SupportBundleErrorDetail(SupportBundleError.REQUEST_CONFLICT, Long.toString(globalID)),
                            "Different bundles subset is in process");
                }
                generateReq = new DistributedBundleRequest(
                        globalID,
                        executor.getGeneratingLocalID(),
                        bundleRequest.getTimeout().intValue(),
                        resultFuture, nodes, getUser(request));
            }
            executor.execute(generateReq);
        }
        // The future is not completed here but later, through the request's accepted, created,
        // success or status methods.
        return resultFuture;
    }

    /**
     * True when the executor's scheduled nodes and the new list hold the same (host, token) pairs
     * with the same counts in any order; for example [(a,t1),(b,t2)] matches [(b,t2),(a,t1)] but
     * not [(a,t1)].
     */
    private static boolean compareRequests(List<Pair<String, String>> nodes) {
        DownloadExecutor executor = DownloadExecutor.getInstance();
        return CollectionUtils.isEqualCollection(executor.getScheduledNodes(), nodes);
    }

    /**
     * Deletes bundle by id or cancel bundle generation if id corresponds to request currently in process.
     *
     * @throws ApiProvidersException
     */
    @Authentication.Restriction(permission = "CLUSTER", access = Capability.Access.EDIT)
    public Result deleteBundle(String id) throws ApiProvidersException {
        // Only a non-numeric ID gives a 400; a numeric ID of 0 or below that the executor does not
        // report as generating reaches the final check and ends as a 404.
        long deleteId = 0;
        try {
            deleteId = Long.valueOf(id);
            DownloadExecutor executor = DownloadExecutor.getInstance();
            synchronized (executor) {
                if (executor.isGenerating(deleteId)) {
                    logger.info("Cancelling bundle generation task..");
                    // Cancelling a running generation returns 200 at once and skips the file
                    // deletion below.
                    executor.cancelGeneration(deleteId);
                    return ok();
                }
            }
        } catch (NumberFormatException ex) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.SUPPORT_BUNDLE_ERROR,
                    new SupportBundleErrorDetail(SupportBundleError.INVALID_PARAM_ID, id),
                    "ID should be a positive integer (timestamp)");
        } catch (Exception e) {
            // Any other failure while checking or cancelling, including one thrown by the
            // executor, is logged and reported as a 500.
            logger.error("Exception when cancelling bundle", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, "Unable to cancel bundle");
        }
        // Only a positive ID that the provider reports as deleted gives 200; every other case is a
        // 404 with the raw ID string in the detail.
        if (deleteId > 0 && SupportBundleProvider.getInstance().deleteSupportBundle(deleteId) ) {
            return ok();
        }
        throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND, ErrorBody.ErrorCode.SUPPORT_BUNDLE_ERROR,
                new SupportBundleErrorDetail(SupportBundleError.FILE_NOT_FOUND, id),
                "Cannot delete bundle with id: " + id);
    }


    /**
     * Gets requested bundle if exists. If there is the bundle request in generating queue with the same id, just waits for it.
     *
     * @throws ApiProvidersException
     */
    public CompletableFuture <Result> getBundle(String id, long timeout) throws ApiProvidersException {
        // The value -1 stands for "latest"; it reaches SupportBundleRequest unchanged, so that
        // request is not marked for generation and keeps -1 as its ID.
        long bundleID = -1;
        boolean needLatest = id.equalsIgnoreCase(SB_LATEST);
        if (!needLatest) {
            try {
                bundleID = Long.valueOf(id);
            } catch (NumberFormatException ignore) {
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.SUPPORT_BUNDLE_ERROR,
                        new SupportBundleErrorDetail(SupportBundleError.INVALID_PARAM_ID, id),
                        "ID could be LATEST or numeric (timestamp)");
            }
            if (bundleID <= 0) {
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.SUPPORT_BUNDLE_ERROR,
                        new SupportBundleErrorDetail(SupportBundleError.INVALID_PARAM_ID, id),
                        "ID should be a positive integer (timestamp)");
            }
        }
        // A timeout of 0 is allowed and makes the request non-blocking; only a positive value
        // makes it wait for results.
        if (timeout < 0) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.SUPPORT_BUNDLE_ERROR,
                    new SupportBundleErrorDetail(SupportBundleError.INVALID_PARAM_TIMEOUT, Long.toString(timeout)),
                    "Timeout should be a non-negative integer (seconds)");
        }
        CompletableFuture <Result> resultFuture = new CompletableFuture<>();

        DownloadExecutor executor = DownloadExecutor.getInstance();
        synchronized (executor) {
            SupportBundleRequest downloadReq = new SupportBundleRequest(bundleID, timeout, resultFuture);
            executor.execute(downloadReq);
        }

        return resultFuture;
    }


    /**
     * Gets list of nodes in the cluster as prerequisite for bundle generation. The nodes could be filtered by id,
     * but if some ids in the filter are not presented in the cluster, nothing will fail.
     *
     * @param filter - list of node id (or null if they are not requested)
     * @return List of bundle specific nodes.
     * @throws ApiProvidersException if any of cluster config files is unreachable
     */
    private static List<Pair<String, String>> getRequestedNodes(List<String> filter) throws ApiProvidersException {
        List<Pair<String, String>> nodeList = new ArrayList<>();
        try {
            ConfigClusterMembershipReader membershipReader = new ConfigClusterMembershipReader();
            membershipReader.reloadConfig();
            List<StrataNodeInfo> nodes = membershipReader.getClusterNodes(); // all nodes of the cluster
            for (StrataNodeInfo ni : nodes) {
                String host = ni.getHost();
                String token = ni.getToken();
                logger.info("Node info: " + host + " " + token);
                // A null or empty filter keeps every node; otherwise a node is kept only when its
                // token, not its host, is in the filter, and filter tokens that match no node are
                // ignored.
                if (filter == null || filter.isEmpty() || filter.contains(token)) {
                    nodeList.add(new Pair<String, String>(host, token));
                    logger.info("Node was added");
                }
            }
            return nodeList;
        } catch (Exception e) {
            // Any failure while reading the config or the node list, checked or unchecked, becomes
            // a 500, with the cause only in the log.
            logger.error("Cannot obtain cluster nodes", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, "Unable to get cluster members info");
        }
    }
}
