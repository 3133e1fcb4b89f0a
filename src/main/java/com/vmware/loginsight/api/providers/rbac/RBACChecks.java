package com.vmware.loginsight.api.providers.rbac;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.database.dao.DirectoryManager;
import com.vmware.loginsight.database.dao.RBACDataSetDAO;
import com.vmware.loginsight.database.dao.RBACRoleDAO;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.rbac.RBACDataSet;
import com.vmware.loginsight.rbac.RBACRole;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * What the access control providers share: finding records by id and checking the ids, names and
 * capabilities a request gives. A missing record named in the path is NOT_FOUND; a bad value in
 * the body is BAD_REQUEST.
 */
final class RBACChecks {
    static final RBACRoleDAO roles = new RBACRoleDAO();
    static final RBACDataSetDAO dataSets = new RBACDataSetDAO();

    private RBACChecks() {
    }

    static RBACUserDAO users() {
        return new RBACUserDAO(DirectoryManager.getInstance().makeDirectoryProviders());
    }

    static ApiProvidersException badRequest(String message) {
        return new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR, message);
    }

    static ApiProvidersException notFound(String message) {
        return new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND, message);
    }

    static ApiProvidersException conflict(String message) {
        return new ApiProvidersException(ApiProvidersException.HttpResponseCode.CONFLICT, message);
    }

    /** The request, when it has a body and the required fields are set. */
    static <T> T validate(T request, String... required) throws ApiProvidersException {
        if (request == null) {
            throw badRequest("The request needs a body.");
        }
        ValidationErrors errors = new ValidationErrors().required(required).validate(request);
        if (errors.hasErrors()) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                ErrorBody.ErrorCode.FIELD_ERROR, errors.getErrors(), "Required fields are missing.");
        }
        return request;
    }

    static RBACUser user(UUID id) throws ApiProvidersException {
        RBACUser user = users().getUser(id);
        if (user == null) {
            throw notFound("No user has the id " + id + ".");
        }
        return user;
    }

    static RBACRole role(UUID id) throws ApiProvidersException {
        RBACRole role = roles.getRole(id);
        if (role == null) {
            throw notFound("No role has the id " + id + ".");
        }
        return role;
    }

    static RBACDataSet dataSet(UUID id) throws ApiProvidersException {
        RBACDataSet dataSet = dataSets.getDataSet(id);
        if (dataSet == null) {
            throw notFound("No data set has the id " + id + ".");
        }
        return dataSet;
    }

    /** Replaces the ids (a list validate found set), or adds to them, once every id names a role. */
    static void applyRoleIds(Set<UUID> target, List<UUID> ids, boolean replace) throws ApiProvidersException {
        for (UUID id : ids) {
            if (id == null || roles.getRole(id) == null) {
                throw badRequest("No role has the id " + id + ".");
            }
        }
        apply(target, ids, replace);
    }

    /** Replaces the ids, or adds to them, once every id names a data set. */
    static void applyDataSetIds(Set<UUID> target, List<UUID> ids, boolean replace) throws ApiProvidersException {
        for (UUID id : ids) {
            if (id == null || dataSets.getDataSet(id) == null) {
                throw badRequest("No data set has the id " + id + ".");
            }
        }
        apply(target, ids, replace);
    }

    private static void apply(Set<UUID> target, List<UUID> ids, boolean replace) {
        if (replace) {
            target.retainAll(ids);
        }
        target.addAll(ids);
    }

    /**
     * Replaces the capabilities, or sets the access of the permissions named (NONE takes one away),
     * once every permission is known and has an access level.
     */
    static void applyCapabilities(Set<Capability> target, List<RBACRequest.CapabilityRequest> requested, boolean replace)
            throws ApiProvidersException {
        Map<String, Capability.Access> access = new HashMap<>();
        for (RBACRequest.CapabilityRequest capability : requested) {
            if (capability == null || !Capability.PERMISSIONS.contains(capability.id) || capability.access == null) {
                throw badRequest("A capability needs an id of " + Capability.PERMISSIONS + " and an access of NONE, VIEW or EDIT.");
            }
            access.put(capability.id, capability.access);
        }
        target.removeIf(held -> replace || access.containsKey(held.getPermission()));
        access.forEach((id, level) -> {
            if (level != Capability.Access.NONE) {
                target.add(Capability.fromPermission(id, level));
            }
        });
    }
}
