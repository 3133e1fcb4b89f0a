/*
 * Builds the answer bodies of the access control API from stored users, roles, data sets and
 * directory groups. Each response type copies its fields in the constructor, and the types that
 * carry capabilities pass them through CapabilitiesResponse, which folds them into one entry per
 * permission. The list wrappers start empty and are filled by the providers.
 */
package com.vmware.loginsight.api.providers.rbac;

import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.rbac.DirectoryGroup;
import com.vmware.loginsight.rbac.RBACDataSet;
import com.vmware.loginsight.rbac.RBACRole;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The bodies of the access control answers, made from the records of the RBAC store.
 */
public class RBACResponse {

    /** A permission at the strongest access level held. */
    public static class CapabilityResponse {
        public String id;
        public Capability.Access access;

        CapabilityResponse(String id, Capability.Access access) {
            this.id = id;
            this.access = access;
        }
    }

    public static class CapabilitiesResponse {
        public List<CapabilityResponse> capabilities = new ArrayList<>();

        /** One entry per permission, at the strongest level any of the capabilities gives it. */
        CapabilitiesResponse(Collection<Capability> held) {
            // TreeMap, so the entries come out sorted by permission id.
            Map<String, Capability.Access> strongest = new TreeMap<>();
            for (Capability capability : held) {
                // On a repeated permission keeps the level that is greater in Access's natural
                // order; VIEW and EDIT held for one permission leave a single entry at whichever
                // of the two compares higher.
                strongest.merge(capability.getPermission(), capability.getAccess(), (a, b) -> a.compareTo(b) >= 0 ? a : b);
            }
            strongest.forEach((id, access) -> capabilities.add(new CapabilityResponse(id, access)));
        }
    }

    /** A user; the extended data adds its roles, capabilities and data sets. */
    public static class UserResponse {
        public UUID id;
        public String username;
        public String email;
        public String type;
        public List<UUID> roleIds;
        public List<CapabilityResponse> capabilities;
        public List<UUID> dataSetIds;

        /**
         * Without extended data, roleIds, capabilities and dataSetIds stay null.
         */
        UserResponse(RBACUser user, boolean includeExtendedData) {
            id = user.getId();
            // Name, email and type come from the user's directory record; type is its provider.
            username = user.getUser().getUserName();
            email = user.getUser().getEmail();
            type = user.getUser().getProvider();
            if (includeExtendedData) {
                // Copied into new lists, so later changes to the user's sets do not alter this
                // response.
                roleIds = new ArrayList<>(user.getRoleIds());
                capabilities = new CapabilitiesResponse(user.getCapabilities()).capabilities;
                dataSetIds = new ArrayList<>(user.getDataSetIds());
            }
        }
    }

    public static class UsersResponse {
        /**
         * Filled by the provider after construction; stays empty when there is nothing to list.
         */
        public List<UserResponse> users = new ArrayList<>();
    }

    public static class RoleResponse {
        public UUID id;
        public String name;
        public String description;
        public boolean builtIn;
        public UUID ownerId;
        public List<CapabilityResponse> capabilities;

        RoleResponse(RBACRole role) {
            id = role.getId();
            name = role.getName();
            description = role.getDescription();
            builtIn = role.isBuiltIn();
            ownerId = role.getOwnerId();
            // Folded the same way as for users: one entry per permission at its highest level.
            capabilities = new CapabilitiesResponse(role.getCapabilities()).capabilities;
        }
    }

    public static class RolesResponse {
        public List<RoleResponse> roles = new ArrayList<>();
    }

    public static class DataSetResponse {
        public UUID id;
        public String name;
        public String description;
        /**
         * Filters use the request shape, so a fetched data set's filters can be sent back in an
         * update unchanged.
         */
        public List<RBACRequest.DataSetFilter> filters = new ArrayList<>();

        DataSetResponse(RBACDataSet dataSet) {
            id = dataSet.getId();
            name = dataSet.getName();
            description = dataSet.getDescription();
            for (RBACDataSet.Filter stored : dataSet.getFilters()) {
                RBACRequest.DataSetFilter filter = new RBACRequest.DataSetFilter();
                filter.field = stored.field;
                filter.operator = stored.operator;
                // The values list is the stored list itself, not a copy.
                filter.values = stored.values;
                filters.add(filter);
            }
        }
    }

    public static class DataSetsResponse {
        public List<DataSetResponse> dataSets = new ArrayList<>();
    }

    public static class UserGroupResponse {
        public String provider;
        public String domain;
        public String name;
        public List<UUID> roleIds;

        UserGroupResponse(DirectoryGroup group) {
            provider = group.getProvider();
            domain = group.getDomain();
            name = group.getName();
            // Copied, so the response does not follow later changes to the group's roles.
            roleIds = new ArrayList<>(group.getRoleIds());
        }
    }

    public static class UserGroupsResponse {
        public List<UserGroupResponse> userGroups = new ArrayList<>();
    }
}
