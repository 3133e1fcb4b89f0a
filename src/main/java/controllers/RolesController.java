/*
 * Role management API over RBACRolesProvider, covering roles, their users, their capabilities and
 * their data sets, each addressed by a role UUID. Reads need ACCESS_CONTROL VIEW, and every
 * mutating method raises that to EDIT. Creating, updating and deleting a role pass the acting user
 * to the provider, while user, capability and data-set changes do not. Capabilities and data sets
 * each have a "set" and an "update" endpoint with their own request types, and how they differ is
 * decided by the provider.
 */
package controllers;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.rbac.RBACRequest;
import com.vmware.loginsight.api.providers.rbac.RBACRolesProvider;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.rbac.RBACException;

import java.util.UUID;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@BodyParser.Of(BodyParser.Raw.class)
@LifeCycle.TechPreview
@Authentication.Restriction(permission = "ACCESS_CONTROL", access = Capability.Access.VIEW)
public class RolesController extends APIController
{
    /**
     * A single provider instance is shared by all requests.
     */
    private static RBACRolesProvider provider = RBACRolesProvider.getInstance();

    public Result getAll() throws ApiProvidersException {
        return ok(provider.getAllRoles());
    }

    public Result getRole(UUID roleId) throws ApiProvidersException {
        return ok(provider.getRole(roleId));
    }

    @Authentication.Restriction(permission = "ACCESS_CONTROL", access = Capability.Access.EDIT)
    public Result updateRole(Http.Request request, UUID roleId) throws ApiProvidersException {
        final RBACRequest.UpsertRoleRequest upsertRoleRequest = parseBody(request, RBACRequest.UpsertRoleRequest.class);
        // The response body is whatever the provider returns for the updated role.
        return ok(provider.updateRole(roleId, upsertRoleRequest, getUser(request)));
    }

    public Result getUsers(UUID roleId) throws ApiProvidersException {
        return ok(provider.getUsers(roleId));
    }

    @Authentication.Restriction(permission = "ACCESS_CONTROL", access = Capability.Access.EDIT)
    public Result updateUsers(Http.Request request, UUID roleId) throws ApiProvidersException {
        final RBACRequest.UpdateRoleUsersRequest updateRoleUsersRequest = parseBody(request, RBACRequest.UpdateRoleUsersRequest.class);
        // Answers with an empty success, so the caller must call getUsers to see the new
        // membership.
        provider.updateUsers(roleId, updateRoleUsersRequest);
        return ok();
    }

    public Result getCapabilities(UUID roleId) throws ApiProvidersException {
        return ok(provider.getCapabilities(roleId));
    }

    @Authentication.Restriction(permission = "ACCESS_CONTROL", access = Capability.Access.EDIT)
    public Result setCapabilities(Http.Request request, UUID roleId) throws ApiProvidersException {
        final RBACRequest.SetCapabilitiesRequest setCapabilitiesRequest = parseBody(request, RBACRequest.SetCapabilitiesRequest.class);
        // After storing, the role is read back with a second provider call, so the response shows
        // the stored state rather than echoing the request.
        provider.setCapabilities(roleId, setCapabilitiesRequest);
        return ok(provider.getRole(roleId));
    }

    @Authentication.Restriction(permission = "ACCESS_CONTROL", access = Capability.Access.EDIT)
    public Result updateCapabilities(Http.Request request, UUID roleId) throws CassandraException, RBACException, MissingConfigurationException, ApiProvidersException {
        final RBACRequest.UpdateCapabilitiesRequest updateCapabilitiesRequest = parseBody(request, RBACRequest.UpdateCapabilitiesRequest.class);
        // Unlike setCapabilities, this answers with an empty success and no role read-back.
        provider.updateCapabilities(roleId, updateCapabilitiesRequest);
        return ok();
    }

    @Authentication.Restriction(permission = "ACCESS_CONTROL", access = Capability.Access.EDIT)
    public Result createRole(Http.Request request) throws ApiProvidersException {
        final RBACRequest.UpsertRoleRequest upsertRoleRequest = parseBody(request, RBACRequest.UpsertRoleRequest.class);
        // Answers created with the provider's result for the new role.
        return created(provider.createRole(upsertRoleRequest, getUser(request)));
    }

    @Authentication.Restriction(permission = "ACCESS_CONTROL", access = Capability.Access.EDIT)
    public Result deleteRole(Http.Request request, UUID roleId) throws ApiProvidersException {
        // The acting user is passed along with the id, and the response is an empty success.
        provider.deleteRole(roleId, getUser(request));
        return ok();
    }

    public Result getDataSets(UUID roleId) throws ApiProvidersException {
        return ok(provider.getDataSets(roleId));
    }

    @Authentication.Restriction(permission = "ACCESS_CONTROL", access = Capability.Access.EDIT)
    public Result setDataSets(Http.Request request, UUID roleId) throws ApiProvidersException {
        final RBACRequest.SetDataSetsRequest setDataSetsRequest = parseBody(request, RBACRequest.SetDataSetsRequest.class);
        // Replace-style data-set change that answers with an empty success.
        provider.setDataSets(roleId, setDataSetsRequest);
        return ok();
    }

    @Authentication.Restriction(permission = "ACCESS_CONTROL", access = Capability.Access.EDIT)
    public Result updateDataSets(Http.Request request, UUID roleId) throws ApiProvidersException {
        final RBACRequest.UpdateDataSetsRequest updateDataSetsRequest = parseBody(request, RBACRequest.UpdateDataSetsRequest.class);
        // Uses its own request type, separate from setDataSets, and also answers with an empty
        // success.
        provider.updateDataSets(roleId, updateDataSetsRequest);
        return ok();
    }
}
