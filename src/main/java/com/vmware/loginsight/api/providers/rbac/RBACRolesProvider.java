/*
 * Serves the role endpoints: it lists, creates, edits and deletes roles and manages a role's
 * users, capabilities and data sets through the shared stores that RBACChecks exposes (roles and
 * users()). Every write is synchronized on the single instance, while reads take no lock. Writes
 * that change the role itself first pass through editable, which turns built-in roles away, and
 * create and update both go through apply, which checks the request before setting the name or
 * description. Deleting a role also strips its id from every user and directory group, so no
 * member keeps an id that names no role.
 */
package com.vmware.loginsight.api.providers.rbac;

import static com.vmware.loginsight.api.providers.rbac.RBACChecks.badRequest;
import static com.vmware.loginsight.api.providers.rbac.RBACChecks.role;
import static com.vmware.loginsight.api.providers.rbac.RBACChecks.roles;
import static com.vmware.loginsight.api.providers.rbac.RBACChecks.users;
import static com.vmware.loginsight.api.providers.rbac.RBACChecks.validate;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.database.dao.DirectoryGroupDAO;
import com.vmware.loginsight.rbac.DirectoryGroup;
import com.vmware.loginsight.rbac.RBACRole;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The roles: each gives its users capabilities and data sets. Names are unique, without case. The
 * built-in roles can't be changed or deleted, though users may be added to them.
 */
public class RBACRolesProvider {
    /**
     * The one shared instance, reached through getInstance, so the synchronized writes below all
     * lock this object.
     */
    private static final RBACRolesProvider instance = new RBACRolesProvider();
    private final AuditLogger auditLogger = new AuditLogger();

    public static RBACRolesProvider getInstance() {
        return instance;
    }

    /**
     * Wraps each role in a RoleResponse in the order roles.getRoles() yields them.
     */
    public RBACResponse.RolesResponse getAllRoles() {
        RBACResponse.RolesResponse response = new RBACResponse.RolesResponse();
        for (RBACRole role : roles.getRoles()) {
            response.roles.add(new RBACResponse.RoleResponse(role));
        }
        return response;
    }

    public RBACResponse.RoleResponse getRole(UUID roleId) throws ApiProvidersException {
        return new RBACResponse.RoleResponse(role(roleId));
    }

    public synchronized RBACResponse.RoleResponse createRole(RBACRequest.UpsertRoleRequest request, RBACUser actingUser)
            throws ApiProvidersException {
        // The name is required here, while updateRole may leave it out; apply then also refuses a
        // name that is blank after trimming or taken by another role.
        validate(request, "name");
        // The role starts with a fresh random id and no name; apply fills in the name and
        // capabilities, so saveRole runs only after the request has passed its checks.
        RBACRole role = new RBACRole(UUID.randomUUID(), null, false, null);
        apply(role, request);
        roles.saveRole(role);
        auditLogger.logAudit("Created role " + role.getName(), actingUser);
        return new RBACResponse.RoleResponse(role);
    }

    /** Changes the fields the request sets; capabilities given replace the role's. */
    public synchronized RBACResponse.RoleResponse updateRole(UUID roleId, RBACRequest.UpsertRoleRequest request, RBACUser actingUser)
            throws ApiProvidersException {
        // A built-in role is refused with FORBIDDEN before the request is even validated.
        RBACRole role = editable(roleId);
        // validate with no field names requires nothing, since an update may carry only some of
        // the fields.
        apply(role, validate(request));
        auditLogger.logAudit("Updated role " + role.getName(), actingUser);
        return new RBACResponse.RoleResponse(role);
    }

    /** Deletes the role and takes it from its users and directory groups. */
    public synchronized void deleteRole(UUID roleId, RBACUser actingUser) throws ApiProvidersException {
        // The lookup comes first so an unknown or built-in role fails before anything is removed;
        // the name is read from it for the audit line after deletion.
        RBACRole role = editable(roleId);
        roles.deleteRole(roleId);
        // Strips the id from every user so no user keeps a role that no longer exists.
        for (RBACUser user : users().getUsers()) {
            user.getRoleIds().remove(roleId);
        }
        // Directory groups are cleared the same way, so no group keeps the deleted id either.
        for (DirectoryGroup group : new DirectoryGroupDAO().getGroups()) {
            group.getRoleIds().remove(roleId);
        }
        auditLogger.logAudit("Deleted role " + role.getName(), actingUser);
    }

    public RBACResponse.UsersResponse getUsers(UUID roleId) throws ApiProvidersException {
        // Run only for its check on the id; the result is unused, and users are scanned only once
        // the role is found.
        role(roleId);
        RBACResponse.UsersResponse response = new RBACResponse.UsersResponse();
        for (RBACUser user : users().getUsers()) {
            // Membership is held on the user side, so every user is scanned; false asks for each
            // user without extended data.
            if (user.getRoleIds().contains(roleId)) {
                response.users.add(new RBACResponse.UserResponse(user, false));
            }
        }
        return response;
    }

    /** Adds the users to the role, once every id names a user. */
    public synchronized void updateUsers(UUID roleId, RBACRequest.UpdateRoleUsersRequest request) throws ApiProvidersException {
        // Uses role rather than editable, so users may be added to a built-in role.
        role(roleId);
        validate(request, "userIds");
        ArrayList<RBACUser> members = new ArrayList<>();
        // Every id is resolved before any user changes, so one null or unknown id fails the whole
        // request and leaves all users as they were: for ids [u1, null] the call fails with "No
        // user has the id null." and u1 gets nothing.
        for (UUID userId : request.userIds) {
            RBACUser user = userId == null ? null : users().getUser(userId);
            if (user == null) {
                throw badRequest("No user has the id " + userId + ".");
            }
            members.add(user);
        }
        // Reached only when every id resolved; existing members are not removed, so this adds and
        // never replaces.
        members.forEach(user -> user.getRoleIds().add(roleId));
    }

    public RBACResponse.CapabilitiesResponse getCapabilities(UUID roleId) throws ApiProvidersException {
        return new RBACResponse.CapabilitiesResponse(role(roleId).getCapabilities());
    }

    public synchronized void setCapabilities(UUID roleId, RBACRequest.SetCapabilitiesRequest request) throws ApiProvidersException {
        RBACRole role = editable(roleId);
        // The true flag makes the given capabilities replace the role's, as apply does;
        // updateCapabilities below differs only in passing false.
        RBACChecks.applyCapabilities(role.getCapabilities(), validate(request, "capabilities").capabilities, true);
    }

    public synchronized void updateCapabilities(UUID roleId, RBACRequest.UpdateCapabilitiesRequest request) throws ApiProvidersException {
        RBACRole role = editable(roleId);
        RBACChecks.applyCapabilities(role.getCapabilities(), validate(request, "capabilities").capabilities, false);
    }

    /**
     * Reading is allowed for built-in roles, so role is used rather than editable.
     */
    public RBACResponse.DataSetsResponse getDataSets(UUID roleId) throws ApiProvidersException {
        RBACResponse.DataSetsResponse response = new RBACResponse.DataSetsResponse();
        RBACDataSetsProvider.addDataSets(response, role(roleId).getDataSetIds());
        return response;
    }

    public synchronized void setDataSets(UUID roleId, RBACRequest.SetDataSetsRequest request) throws ApiProvidersException {
        RBACRole role = editable(roleId);
        // The true flag replaces the role's data set ids; updateDataSets differs only in passing
        // false.
        RBACChecks.applyDataSetIds(role.getDataSetIds(), validate(request, "dataSetIds").dataSetIds, true);
    }

    public synchronized void updateDataSets(UUID roleId, RBACRequest.UpdateDataSetsRequest request) throws ApiProvidersException {
        RBACRole role = editable(roleId);
        RBACChecks.applyDataSetIds(role.getDataSetIds(), validate(request, "dataSetIds").dataSetIds, false);
    }

    /**
     * Shared by every write that changes the role itself; the FORBIDDEN message names the role.
     */
    private static RBACRole editable(UUID roleId) throws ApiProvidersException {
        RBACRole role = role(roleId);
        if (role.isBuiltIn()) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.FORBIDDEN,
                "The built-in role " + role.getName() + " can't be changed.");
        }
        return role;
    }

    /** Sets the name, description and capabilities the request gives, once they are all good. */
    private static void apply(RBACRole role, RBACRequest.UpsertRoleRequest request) throws ApiProvidersException {
        // Null means the request leaves the name alone; anything else is trimmed, so "  Ops " is
        // stored as "Ops" and "   " is refused as empty.
        String name = request.name == null ? null : request.name.trim();
        if (name != null) {
            if (name.isEmpty()) {
                throw badRequest("A role needs a name.");
            }
            // The comparison ignores case and skips the role being edited by identity, so renaming
            // "Ops" to "OPS" passes, while creating "ops" beside "Ops" is a conflict.
            for (RBACRole other : roles.getRoles()) {
                if (other != role && other.getName().equalsIgnoreCase(name)) {
                    throw RBACChecks.conflict("A role named " + name + " exists already.");
                }
            }
        }
        // Capabilities are applied before the name and description are set, so if this step
        // throws, those two keep their old values.
        if (request.capabilities != null) {
            RBACChecks.applyCapabilities(role.getCapabilities(), request.capabilities, true);
        }
        if (name != null) {
            role.setName(name);
        }
        if (request.description != null) {
            role.setDescription(request.description);
        }
    }
}
