/*
 * Serves two groups of cluster operations. Virtual IP management goes through the VIP provider.
 * Per-node maintenance, removal, listing and actions go through the cluster node provider, where a
 * node is addressed by its token. Methods with no restriction of their own carry only the class
 * requirement of CLUSTER view rights, while every mutating VIP and node call declares edit rights.
 * Bodies are parsed into request objects and validated before any provider call.
 */
package controllers;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.cluster.ClusterNodeActionRequest;
import com.vmware.loginsight.api.providers.cluster.ClusterNodeProvider;
import com.vmware.loginsight.api.providers.cluster.VipAddRequest;
import com.vmware.loginsight.api.providers.cluster.VipEditRequest;
import com.vmware.loginsight.api.providers.cluster.VipProvider;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.rbac.Capability;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@LifeCycle.Supported
@BodyParser.Of(BodyParser.Raw.class)
@Authentication.Restriction(permission = "CLUSTER", access = Capability.Access.VIEW)
public class ClusterController extends APIController {

    /**
     * Both providers are fetched once at class load and shared by all requests.
     */
    private static final VipProvider vipProvider = VipProvider.getInstance();
    private static final ClusterNodeProvider clusterProvider = ClusterNodeProvider.getInstance();


    public Result getVips() throws Exception {
        return ok(vipProvider.getVips());
    }

    public Result getVip(String uuid) throws Exception {
        return ok(vipProvider.getVip(uuid));
    }

    @Authentication.Restriction(permission = "CLUSTER", access = Capability.Access.EDIT)
    public Result deleteVip(Http.Request request, String uuid) throws ApiProvidersException, ConfigurationException {
        vipProvider.deleteVip(uuid, getUser(request));
        return ok();
    }

    @Authentication.Restriction(permission = "CLUSTER", access = Capability.Access.EDIT)
    public Result getVipDependencies(String uuid) throws ApiProvidersException, ConfigurationException {
        return ok(vipProvider.getVipDependencies(uuid));
    }

    @Authentication.Restriction(permission = "CLUSTER", access = Capability.Access.EDIT)
    public Result addVip(Http.Request request) throws ApiProvidersException, ConfigurationException {
        VipAddRequest vipRequest = parseBody(request, VipAddRequest.class);
        // Validation runs on the parsed body before the provider sees it.
        vipRequest.validate();
        // Unlike editVip, adding answers with the provider's result rather than an empty 200.
        return ok(vipProvider.addVip(vipRequest, getUser(request)));
    }

    @Authentication.Restriction(permission = "CLUSTER", access = Capability.Access.EDIT)
    public Result editVip(Http.Request request, String uuid) throws ApiProvidersException, ConfigurationException {
        VipEditRequest vipRequest = parseBody(request,VipEditRequest.class);
        vipRequest.validate();
        vipProvider.editVip(uuid, vipRequest, getUser(request));
        return ok();
    }

    /**
     * The maintenance, removal and node endpoints below are marked tech preview, unlike the VIP
     * calls.
     */
    @LifeCycle.TechPreview
    @Authentication.Restriction(permission = "CLUSTER", access = Capability.Access.EDIT)
    public Result startMaintenance(String nodeToken) throws ApiProvidersException {
        clusterProvider.startMaintenance(nodeToken);
        return ok();
    }

    @LifeCycle.TechPreview
    @Authentication.Restriction(permission = "CLUSTER", access = Capability.Access.EDIT)
    public Result stopMaintenance(String nodeToken) throws ApiProvidersException {
        clusterProvider.stopMaintenance(nodeToken);
        return ok();
    }

    @LifeCycle.TechPreview
    @Authentication.Restriction(permission = "CLUSTER", access = Capability.Access.EDIT)
    public Result removeNode(String nodeToken) throws ApiProvidersException {
        // Removal, like maintenance start and stop, returns an empty 200 once the provider call
        // finishes without throwing.
        clusterProvider.removeNode(nodeToken);
        return ok();
    }

    @LifeCycle.TechPreview
    public Result getNode(String nodeToken) throws ApiProvidersException {
        return ok(clusterProvider.getNode(nodeToken));
    }

    @LifeCycle.TechPreview
    public Result getNodesList() throws Exception {
        return ok(clusterProvider.getNodesList());
    }

    @LifeCycle.TechPreview
    @Authentication.Restriction(permission = "CLUSTER", access = Capability.Access.EDIT)
    public Result performAction(Http.Request request, String nodeToken) throws ApiProvidersException {
        ClusterNodeActionRequest nodeActionRequest = parseBody(request, ClusterNodeActionRequest.class);
        // The body is validated first, then its action name is mapped to the SupportedActions enum
        // that drives the switch.
        nodeActionRequest.validate();
        ClusterNodeActionRequest.SupportedActions action = ClusterNodeActionRequest.SupportedActions.getTypeByName(
                nodeActionRequest.getAction());
            switch (action) {
                // RESTART is the only action acted on: it restarts the node named by the token and
                // answers with an empty 200.
                case RESTART:
                    clusterProvider.restartNode(nodeToken);
                    return ok();
                // Every other enum constant is rejected as a 400 FIELD_ERROR, so a constant added
                // to the enum needs a matching case here before it can be used.
                default:
                    throw new ApiProvidersException(
                            ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                            ErrorBody.ErrorCode.FIELD_ERROR, "Given action type is not supported");
            }
    }
}
