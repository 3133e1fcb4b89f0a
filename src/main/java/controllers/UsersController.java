package controllers;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.rbac.RBACRequest;
import com.vmware.loginsight.api.providers.rbac.RBACUsersProvider;
import com.vmware.loginsight.rbac.Capability;

import java.util.UUID;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

/**
 * This controller is used to perform the following operations for user.
 * <br/> - Create an user <br/>
 * - Get all users<br/>
 * - Get specific user<br/>
 * - Modify user's password<br/>
 * - Set user capabilities(override the existing capabilities)<br/>
 * - Modify user capabilities<br/>
 * - Add user to user groups(override the existing groups)<br/>
 * - Modify users groups<br/>
 * - Set and modify user data sets<br/>
 * - Delete user<br/>
 */
@BodyParser.Of(BodyParser.Raw.class)
@LifeCycle.TechPreview
@Authentication.Restriction(permission = "ACCESS_CONTROL", access = Capability.Access.VIEW)
public class UsersController extends APIController {

    private static RBACUsersProvider provider = RBACUsersProvider.getInstance();

    /**
     * Get all users
     *
     * @throws ApiProvidersException
     */
    public Result getAll(String type, boolean includeExtendedData) throws ApiProvidersException {
        return ok(provider.getUsers(type, includeExtendedData));
    }

    /**
     * Get specific user
     *
     * @throws ApiProvidersException
     */
    public Result getUser(UUID userId, boolean includeExtendedData) throws ApiProvidersException {
        return ok(provider.getUser(userId, includeExtendedData));
    }

    /**
     * Update password of user.
     *
     * @throws ApiProvidersException
     */
    @Authentication.Restriction(permission = "ACCESS_CONTROL", access = Capability.Access.EDIT)
    public Result updatePassword(Http.Request request, UUID userId) throws ApiProvidersException {
        RBACRequest.UpdatePasswordRequest updatePasswordRequest = parseBody(request, RBACRequest.UpdatePasswordRequest.class);
        provider.updatePassword(userId, updatePasswordRequest);
        return ok();
    }

    /**
     * Update the user details
     *
     * @throws ApiProvidersException
     */
    @Authentication.Restriction(permission = "ACCESS_CONTROL", access = Capability.Access.EDIT)
    public Result updateUser(Http.Request request, UUID userId) throws ApiProvidersException {
        RBACRequest.UpsertUserRequest upsertUserRequest = parseBody(request, RBACRequest.UpsertUserRequest.class);
        provider.updateUser(userId, upsertUserRequest, getUser(request));
        return ok();
    }

    /**
     * Get user's capabilities.
     *
     * @throws ApiProvidersException
     */
    public Result getCapabilities(UUID userId) throws ApiProvidersException {
        return ok(provider.getCapabilities(userId));
    }

    /**
     * Get user's capabilities for specific capability.
     *
     * @throws ApiProvidersException
     */
    public Result checkCapability(UUID userId, String capabilityId) throws ApiProvidersException {
        return ok(provider.checkCapability(userId, capabilityId));
    }

    /**
     * Set user's capabilities, overriding all existing capabilities
     *
     * @throws ApiProvidersException
     */
    @Authentication.Restriction(permission = "ACCESS_CONTROL", access = Capability.Access.EDIT)
    public Result setCapabilities(Http.Request request, UUID userId) throws ApiProvidersException {
        RBACRequest.SetCapabilitiesRequest setCapabilitiesRequest = parseBody(request, RBACRequest.SetCapabilitiesRequest.class);
        provider.setCapabilities(userId, setCapabilitiesRequest);
        return ok();
    }

    /**
     * Update capabilities for a user.
     *
     * @throws ApiProvidersException
     */
    @Authentication.Restriction(permission = "ACCESS_CONTROL", access = Capability.Access.EDIT)
    public Result updateCapabilities(Http.Request request, UUID userId) throws ApiProvidersException {
        RBACRequest.UpdateCapabilitiesRequest updateCapabilitiesRequest = parseBody(request, RBACRequest.UpdateCapabilitiesRequest.class);
        provider.updateCapabilities(userId, updateCapabilitiesRequest);
        return ok();
    }

    /**
     * Get groups for specific user
     *
     * @throws ApiProvidersException
     */
    public Result getGroups(UUID userId) throws ApiProvidersException {
        return ok(provider.getGroups(userId));
    }

    /**
     * Update groups of user group for specific user.
     *
     * @throws ApiProvidersException
     */
    @Authentication.Restriction(permission = "ACCESS_CONTROL", access = Capability.Access.EDIT)
    public Result updateGroups(Http.Request request, UUID userId) throws ApiProvidersException {
        RBACRequest.UpdateGroupMembershipRequest updateGroupMembershipRequest = parseBody(request, RBACRequest.UpdateGroupMembershipRequest.class);
        provider.updateGroups(userId, updateGroupMembershipRequest);
        return ok();
    }

    /**
     * Set groups of user group for specific user, overriding all existing
     *
     * @throws ApiProvidersException
     */
    @Authentication.Restriction(permission = "ACCESS_CONTROL", access = Capability.Access.EDIT)
    public Result setGroups(Http.Request request, UUID userId) throws ApiProvidersException {
        RBACRequest.SetGroupMembershipRequest setGroupMembershipRequest = parseBody(request, RBACRequest.SetGroupMembershipRequest.class);
        provider.setGroups(userId, setGroupMembershipRequest);
        return ok();
    }

    /**
     * Create new user
     *
     * @throws ApiProvidersException
     */
    @Authentication.Restriction(permission = "ACCESS_CONTROL", access = Capability.Access.EDIT)
    public Result createUser(Http.Request request) throws ApiProvidersException {
        RBACRequest.UpsertUserRequest upsertUserRequest = parseBody(request, RBACRequest.UpsertUserRequest.class);
        return created(provider.createUser(upsertUserRequest));
    }

    /**
     * Delete user with specific userId
     *
     * @throws ApiProvidersException
     */
    @Authentication.Restriction(permission = "ACCESS_CONTROL", access = Capability.Access.EDIT)
    public Result deleteUser(Http.Request request, UUID userId) throws ApiProvidersException {
        provider.deleteUser(userId, getUser(request));
        return ok();
    }

    /**
     * Get dataSets for a user
     *
     * @throws ApiProvidersException
     */
    public Result getDataSets(UUID userId) throws ApiProvidersException {
        return ok(provider.getDataSets(userId));
    }

    /**
     * Replace a data set filters for a user
     *
     * @throws ApiProvidersException
     */
    @Authentication.Restriction(permission = "ACCESS_CONTROL", access = Capability.Access.EDIT)
    public Result setDataSets(Http.Request request, UUID userId) throws ApiProvidersException {
        RBACRequest.SetDataSetsRequest setDataSetsRequest = parseBody(request, RBACRequest.SetDataSetsRequest.class);
        provider.setDataSets(userId, setDataSetsRequest);
        return ok();
    }

    /**
     * Update dataSets(filters) for a user
     *
     * @throws ApiProvidersException
     */
    @Authentication.Restriction(permission = "ACCESS_CONTROL", access = Capability.Access.EDIT)
    public Result updateDataSets(Http.Request request, UUID userId) throws ApiProvidersException {
        RBACRequest.UpdateDataSetsRequest updateDataSetsRequest = parseBody(request, RBACRequest.UpdateDataSetsRequest.class);
        provider.updateDataSets(userId, updateDataSetsRequest);
        return ok();
    }
}
