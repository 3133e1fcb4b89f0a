/*
 * Serves the user endpoints: it lists and looks up users, creates local users with a password,
 * changes their e-mail, password and roles, and answers capability and data set queries.
 * Capabilities given to one user are written into a role that user owns (its owner id is the
 * user's id); ownRole finds or creates that role and puts the user in it, and replaceRoles and
 * deleteUser keep it tied to the user. Writes are synchronized on the single instance, except
 * updatePassword, and reads take no lock. Users and roles come from the shared stores that
 * RBACChecks exposes.
 */
package com.vmware.loginsight.api.providers.rbac;

import static com.vmware.loginsight.api.providers.rbac.RBACChecks.badRequest;
import static com.vmware.loginsight.api.providers.rbac.RBACChecks.roles;
import static com.vmware.loginsight.api.providers.rbac.RBACChecks.user;
import static com.vmware.loginsight.api.providers.rbac.RBACChecks.users;
import static com.vmware.loginsight.api.providers.rbac.RBACChecks.validate;

import com.vmware.loginsight.api.AuthenticationProvider;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.rbac.RBACRole;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.List;
import java.util.UUID;

/**
 * The users of access control. A user's capabilities are those of its roles (its groups); the
 * capabilities given to the user itself are kept in a role it owns, made when first needed.
 */
public class RBACUsersProvider {
    /**
     * The one shared instance; its monitor is the lock for the synchronized methods here, and it
     * is a different lock from that of RBACRolesProvider.
     */
    private static final RBACUsersProvider instance = new RBACUsersProvider();
    private final AuditLogger auditLogger = new AuditLogger();

    public static RBACUsersProvider getInstance() {
        return instance;
    }

    /** The users of a directory type (Local, ActiveDirectory, vIDM; every user when empty). */
    public RBACResponse.UsersResponse getUsers(String type, boolean includeExtendedData) throws ApiProvidersException {
        // An empty type is accepted up front; otherwise it must match some provider's name
        // ignoring case, so "local" and "LOCAL" both pass and anything else is a 400 before any
        // user is read.
        boolean known = StringUtils.empty(type);
        for (AuthenticationProvider provider : AuthenticationProvider.values()) {
            known |= provider.getName().equalsIgnoreCase(type);
        }
        if (!known) {
            throw badRequest("Unknown user type " + type + ".");
        }
        RBACResponse.UsersResponse response = new RBACResponse.UsersResponse();
        for (RBACUser user : users().getUsers()) {
            // The user's provider is also compared without regard to case, matching the check
            // above.
            if (StringUtils.empty(type) || user.getUser().getProvider().equalsIgnoreCase(type)) {
                response.users.add(new RBACResponse.UserResponse(user, includeExtendedData));
            }
        }
        return response;
    }

    public RBACResponse.UserResponse getUser(UUID userId, boolean includeExtendedData) throws ApiProvidersException {
        return new RBACResponse.UserResponse(user(userId), includeExtendedData);
    }

    /** A local user, who signs in with the password given. */
    public synchronized RBACResponse.UserResponse createUser(RBACRequest.UpsertUserRequest request) throws ApiProvidersException {
        // Both fields are required; the username is trimmed before the duplicate check, so " ann "
        // and "ann" count as the same local user.
        validate(request, "username", "password");
        RBACUserDAO dao = users();
        String username = request.username.trim();
        // Only local users are searched, so a directory user with the same name does not block
        // this one.
        if (dao.findUser(RBACUserDAO.LOCAL, username) != null) {
            throw RBACChecks.conflict("A local user named " + username + " exists already.");
        }
        User account = new User(username, RBACUserDAO.LOCAL);
        account.setEmail(request.email);
        account.setPassword(request.password);
        // The user gets a fresh random id; role ids from the request replace those of the new
        // user, and no own-capabilities role is made until one is needed.
        RBACUser user = new RBACUser(UUID.randomUUID(), account);
        if (request.roleIds != null) {
            RBACChecks.applyRoleIds(user.getRoleIds(), request.roleIds, true);
        }
        // The response is built from what saveUser returns and includes extended data.
        return new RBACResponse.UserResponse(dao.saveUser(user), true);
    }

    /** Changes the email and the roles; no user may change its own roles. */
    public synchronized void updateUser(UUID userId, RBACRequest.UpsertUserRequest request, RBACUser actingUser)
            throws ApiProvidersException {
        RBACUser user = user(userId);
        // The user lookup runs before validation, so an unknown id is reported ahead of any field
        // error.
        validate(request);
        if (request.roleIds != null) {
            // The self-check applies only when roles are sent, so a user can still change its own
            // e-mail.
            if (actingUser.getId().equals(userId)) {
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.FORBIDDEN, "A user can't change its own roles.");
            }
            replaceRoles(user, request.roleIds);
        }
        // A null e-mail keeps the stored one; this call cannot clear it.
        if (request.email != null) {
            user.getUser().setEmail(request.email);
        }
        // The audit line is written whenever the call gets this far, even when the request carried
        // neither roles nor e-mail.
        auditLogger.logAudit("Updated user " + user.getUser().getUserName(), actingUser);
    }

    public void updatePassword(UUID userId, RBACRequest.UpdatePasswordRequest request) throws ApiProvidersException {
        RBACUser user = user(userId);
        validate(request, "password");
        // Compared exactly against LOCAL, the provider that createUser gives its users.
        if (!RBACUserDAO.LOCAL.equals(user.getUser().getProvider())) {
            throw badRequest("Only a local user has a password here.");
        }
        user.getUser().setPassword(request.password);
    }

    /** Deletes the user and the role it owns; its sessions end. No user may delete itself. */
    public synchronized void deleteUser(UUID userId, RBACUser actingUser) throws ApiProvidersException {
        RBACUser user = user(userId);
        // Checked after the lookup, so an unknown id fails as not found rather than with this
        // message.
        if (actingUser.getId().equals(userId)) {
            throw badRequest("A user can't delete itself.");
        }
        users().deleteUser(userId);
        // Every role owned by the deleted user goes too, since its capabilities belonged to that
        // user alone.
        for (RBACRole role : roles.getRoles()) {
            if (userId.equals(role.getOwnerId())) {
                roles.deleteRole(role.getId());
            }
        }
        auditLogger.logAudit("Deleted user " + user.getUser().getUserName(), actingUser);
    }

    public RBACResponse.CapabilitiesResponse getCapabilities(UUID userId) throws ApiProvidersException {
        return new RBACResponse.CapabilitiesResponse(user(userId).getCapabilities());
    }

    /** The user's strongest access to one permission (NONE when its roles give none). */
    public RBACResponse.CapabilityResponse checkCapability(UUID userId, String capabilityId) throws ApiProvidersException {
        RBACUser user = user(userId);
        // An unknown permission name gives NOT_FOUND; a known one that the user lacks gives NONE.
        if (!Capability.PERMISSIONS.contains(capabilityId)) {
            throw RBACChecks.notFound("No capability is named " + capabilityId + ".");
        }
        Capability.Access access = Capability.Access.NONE;
        // Keeps the highest access by Access's compareTo across all of the user's capabilities for
        // this permission; starting from NONE, a held access wins only if it ranks strictly
        // higher, so when two roles give the same permission at different levels the higher level
        // is returned.
        for (Capability held : user.getCapabilities()) {
            if (held.getPermission().equals(capabilityId) && held.getAccess().compareTo(access) > 0) {
                access = held.getAccess();
            }
        }
        return new RBACResponse.CapabilityResponse(capabilityId, access);
    }

    public synchronized void setCapabilities(UUID userId, RBACRequest.SetCapabilitiesRequest request) throws ApiProvidersException {
        RBACUser user = user(userId);
        validate(request, "capabilities");
        // Writes into the user's own role, creating it on first use, so the capabilities reach the
        // user through role membership; true replaces that role's capabilities, while
        // updateCapabilities passes false.
        RBACChecks.applyCapabilities(ownRole(user).getCapabilities(), request.capabilities, true);
    }

    public synchronized void updateCapabilities(UUID userId, RBACRequest.UpdateCapabilitiesRequest request) throws ApiProvidersException {
        RBACUser user = user(userId);
        validate(request, "capabilities");
        RBACChecks.applyCapabilities(ownRole(user).getCapabilities(), request.capabilities, false);
    }

    /** The user's roles. */
    public RBACResponse.RolesResponse getGroups(UUID userId) throws ApiProvidersException {
        RBACResponse.RolesResponse response = new RBACResponse.RolesResponse();
        // Ids that no longer resolve to a role are skipped rather than failing the call.
        for (UUID roleId : user(userId).getRoleIds()) {
            RBACRole role = roles.getRole(roleId);
            if (role != null) {
                response.roles.add(new RBACResponse.RoleResponse(role));
            }
        }
        return response;
    }

    public synchronized void setGroups(UUID userId, RBACRequest.SetGroupMembershipRequest request) throws ApiProvidersException {
        RBACUser user = user(userId);
        // Goes through replaceRoles so the user's own-capabilities role survives the replacement.
        replaceRoles(user, validate(request, "roleIds").roleIds);
    }

    public synchronized void updateGroups(UUID userId, RBACRequest.UpdateGroupMembershipRequest request) throws ApiProvidersException {
        RBACUser user = user(userId);
        // The false flag adds the given ids to the existing ones, so the user's own role is never
        // dropped here.
        RBACChecks.applyRoleIds(user.getRoleIds(), validate(request, "roleIds").roleIds, false);
    }

    public RBACResponse.DataSetsResponse getDataSets(UUID userId) throws ApiProvidersException {
        RBACResponse.DataSetsResponse response = new RBACResponse.DataSetsResponse();
        RBACDataSetsProvider.addDataSets(response, user(userId).getDataSetIds());
        return response;
    }

    public synchronized void setDataSets(UUID userId, RBACRequest.SetDataSetsRequest request) throws ApiProvidersException {
        RBACUser user = user(userId);
        // Unlike capabilities, data set ids are set on the user directly, not through its own
        // role; true replaces them.
        RBACChecks.applyDataSetIds(user.getDataSetIds(), validate(request, "dataSetIds").dataSetIds, true);
    }

    public synchronized void updateDataSets(UUID userId, RBACRequest.UpdateDataSetsRequest request) throws ApiProvidersException {
        RBACUser user = user(userId);
        RBACChecks.applyDataSetIds(user.getDataSetIds(), validate(request, "dataSetIds").dataSetIds, false);
    }

    /** Puts the roles given in place of the user's roles; the role the user owns stays. */
    private static void replaceRoles(RBACUser user, List<UUID> roleIds) throws ApiProvidersException {
        // Replaces the user's role ids first, then puts back every role the user owns: roles [R1,
        // Own] with a request of [R2] end as [R2, Own].
        RBACChecks.applyRoleIds(user.getRoleIds(), roleIds, true);
        for (RBACRole role : roles.getRoles()) {
            if (user.getId().equals(role.getOwnerId())) {
                user.getRoleIds().add(role.getId());
            }
        }
    }

    /** The role that holds the capabilities given to the user itself; the user is kept in it. */
    private static RBACRole ownRole(RBACUser user) {
        // If several roles name this user as owner, the last one in roles.getRoles() order is
        // used.
        RBACRole own = null;
        for (RBACRole role : roles.getRoles()) {
            if (user.getId().equals(role.getOwnerId())) {
                own = role;
            }
        }
        if (own == null) {
            // The new role is named after the user plus " (own capabilities)" and carries the
            // user's id as owner, which is what the lookups above match on; the description is set
            // on the object that saveRole returns.
            own = roles.saveRole(new RBACRole(UUID.randomUUID(), user.getUser().getUserName() + " (own capabilities)", false, user.getId()));
            own.setDescription("The capabilities given to " + user.getUser().getUserName() + " itself.");
        }
        // Added on every call, not only at creation, so a user whose role ids had lost this id is
        // put back in its own role.
        user.getRoleIds().add(own.getId());
        return own;
    }
}
