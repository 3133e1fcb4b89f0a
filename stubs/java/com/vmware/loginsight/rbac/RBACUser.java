// Stand-in for the product's outside RBAC library: a user as access control knows it, with the
// roles it belongs to and the data sets given to it. Its capabilities are those of its roles.
package com.vmware.loginsight.rbac;

import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.database.dao.RBACRoleDAO;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

public class RBACUser {
    private final UUID id;
    private final User user;
    private final Set<UUID> roleIds = new CopyOnWriteArraySet<>();
    private final Set<UUID> dataSetIds = new CopyOnWriteArraySet<>();
    /** The key the user signs requests with; null until one is issued. */
    private String apiKey;

    public RBACUser(UUID id, User user) {
        this.id = id;
        this.user = user;
    }

    public UUID getId() {
        return id;
    }

    public User getUser() {
        return user;
    }

    /** What the user may do now: the capabilities of its roles (a copy). */
    public Set<Capability> getCapabilities() {
        Set<Capability> capabilities = new HashSet<>();
        RBACRoleDAO roles = new RBACRoleDAO();
        for (UUID roleId : roleIds) {
            RBACRole role = roles.getRole(roleId);
            if (role != null) {
                capabilities.addAll(role.getCapabilities());
            }
        }
        return capabilities;
    }

    public Set<UUID> getRoleIds() {
        return roleIds;
    }

    public Set<UUID> getDataSetIds() {
        return dataSetIds;
    }

    public String getApiKey() {
        return apiKey;
    }
}
