// Stand-in for the product's role database (Cassandra): keeps the roles in memory for the life of
// the process. The built-in Super Admin role, with every capability, is always there.
package com.vmware.loginsight.database.dao;

import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.rbac.RBACRole;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class RBACRoleDAO {
    private static final Map<UUID, RBACRole> roles = new ConcurrentHashMap<>();
    private static final RBACRole superAdmin = new RBACRole(UUID.randomUUID(), "Super Admin", true, null);

    static {
        superAdmin.setDescription("Every capability, for the administrators.");
        for (String permission : Capability.PERMISSIONS) {
            superAdmin.getCapabilities().add(Capability.fromPermission(permission, Capability.Access.EDIT));
        }
        roles.put(superAdmin.getId(), superAdmin);
    }

    public static RBACRole getSuperAdminRole() {
        return superAdmin;
    }

    public RBACRole getRole(UUID id) {
        return roles.get(id);
    }

    public List<RBACRole> getRoles() {
        return new ArrayList<>(roles.values());
    }

    public RBACRole saveRole(RBACRole role) {
        roles.put(role.getId(), role);
        return role;
    }

    public void deleteRole(UUID id) {
        roles.remove(id);
    }
}
