/*
 * Thin HTTP layer over one shared SharedDashboardUrlProvider for listing, reading, creating,
 * updating and deleting shared dashboard URLs by short name. Every method passes the requesting
 * user to the provider along with the path or body data. The class-level restriction requires
 * VIEW, and the methods that change data require EDIT.
 */
package controllers;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.sharedDashboard.SharedDashboardUrlProvider;
import com.vmware.loginsight.api.providers.sharedDashboard.SharedDashboardUrlRequest;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.rbac.RBACUser;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@BodyParser.Of(BodyParser.Raw.class)
@LifeCycle.TechPreview
@Authentication.Restriction(
        permission = "SHARED_DASHBOARD_URLS",
        access = Capability.Access.VIEW
)
public class SharedDashboardUrlController extends APIController {
    private final static SharedDashboardUrlProvider provider = SharedDashboardUrlProvider.getInstance();

    /**
     * Calls getAllByUser, while the next method calls getAllSharedDashboardUrls; both pass only
     * the requesting user.
     */
    public Result getSharedDashboardUrls(Http.Request request) throws ApiProvidersException {
        return ok(provider.getAllByUser(getUser(request)));
    }

    @Authentication.Restriction(
            permission = "SHARED_DASHBOARD_URLS",
            access = Capability.Access.VIEW
    )
    public Result getAllSharedDashboardUrls(Http.Request request) throws ApiProvidersException {
        return ok(provider.getAllSharedDashboardUrls(getUser(request)));
    }

    @Authentication.Restriction(
            permission = "SHARED_DASHBOARD_URLS",
            access = Capability.Access.VIEW
    )
    public Result getSharedDashboardUrl(Http.Request request, String shortName) throws ApiProvidersException {
        return ok(provider.getSharedDashboardUrl(getUser(request), shortName));
    }

    @Authentication.Restriction(
            permission = "SHARED_DASHBOARD_URLS",
            access = Capability.Access.EDIT
    )
    public Result deleteSharedDashboardUrl(Http.Request request, String shortName) throws ApiProvidersException {
        // Returns an empty 200 once the provider call returns; provider failures surface as
        // ApiProvidersException.
        provider.deleteSharedDashboardUrl(shortName, getUser(request));
        return ok();
    }

    @Authentication.Restriction(
            permission = "SHARED_DASHBOARD_URLS",
            access = Capability.Access.EDIT
    )
    public Result createSharedDashboardUrl(Http.Request request) throws ApiProvidersException {
        SharedDashboardUrlRequest sharedDashboardUrlRequest =
                parseBody(request, SharedDashboardUrlRequest.class);
        RBACUser executor = getUser(request);
        // When the body names no owner, the requesting user becomes the owner; an explicit owner
        // id passes through unchanged, with the requesting user given separately as executor.
        if (sharedDashboardUrlRequest.getOwnerId() == null) {
            sharedDashboardUrlRequest.setOwnerId(executor.getId());
        }
        return ok(provider.createSharedDashboardUrl(sharedDashboardUrlRequest, executor));
    }

    @Authentication.Restriction(
            permission = "SHARED_DASHBOARD_URLS",
            access = Capability.Access.EDIT
    )
    public Result updateSharedDashboardUrl(Http.Request request, String shortName) throws ApiProvidersException {
        SharedDashboardUrlRequest sharedDashboardUrlRequest =
                parseBody(request, SharedDashboardUrlRequest.class);
        // The short name comes from the path and the changes from the body; unlike create, no
        // owner is filled in here.
        return ok(provider.updateSharedDashboardUrl(shortName, sharedDashboardUrlRequest, getUser(request)));
    }
}
