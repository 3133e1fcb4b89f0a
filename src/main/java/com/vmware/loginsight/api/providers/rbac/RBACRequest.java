package com.vmware.loginsight.api.providers.rbac;

import com.vmware.loginsight.rbac.Capability;

import java.util.List;
import java.util.UUID;

/**
 * The bodies of the access control requests. A user's groups are its roles. The Set requests
 * replace what they name; the Update requests, which carry the same fields, merge into it.
 */
public class RBACRequest {

    /** A permission of Capability.PERMISSIONS at an access level; NONE takes it away in an update. */
    public static class CapabilityRequest {
        public String id;
        public Capability.Access access;
    }

    /** Events whose field compares by the operator to one of the values. */
    public static class DataSetFilter {
        public String field;
        public String operator;
        public List<String> values;
    }

    /** A local user. On update only the email and, for another user, the roles are changed. */
    public static class UpsertUserRequest {
        public String username;
        public String password;
        public String email;
        public List<UUID> roleIds;
    }

    public static class UpdatePasswordRequest {
        public String password;
    }

    public static class SetCapabilitiesRequest {
        public List<CapabilityRequest> capabilities;
    }

    public static class UpdateCapabilitiesRequest extends SetCapabilitiesRequest {
    }

    public static class SetGroupMembershipRequest {
        public List<UUID> roleIds;
    }

    public static class UpdateGroupMembershipRequest extends SetGroupMembershipRequest {
    }

    public static class SetDataSetsRequest {
        public List<UUID> dataSetIds;
    }

    public static class UpdateDataSetsRequest extends SetDataSetsRequest {
    }

    public static class UpsertRoleRequest {
        public String name;
        public String description;
        public List<CapabilityRequest> capabilities;
    }

    /** Users to add to the role. */
    public static class UpdateRoleUsersRequest {
        public List<UUID> userIds;
    }

    /** A directory group and its roles; an update replaces them (PUT) or adds to them. */
    public static class UpsertDirectoryGroupRequest {
        public String provider;
        public String domain;
        public String name;
        public List<UUID> roleIds;
        private boolean replaceRoles;

        public void setReplaceRoles(boolean replaceRoles) {
            this.replaceRoles = replaceRoles;
        }

        public boolean isReplaceRoles() {
            return replaceRoles;
        }

        public void setProvider(String provider) {
            this.provider = provider;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /** A data set: a name and its filters. */
    public static class UpsertDataSetRequest {
        public String name;
        public String description;
        public List<DataSetFilter> filters;
    }
}
