// Stand-in for the product's user database (Cassandra): keeps the users in memory for the life of
// the process.
package com.vmware.loginsight.database.dao;

import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.Collections;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class RBACUserDAO {
    public static final String LOCAL = "Local";

    private static final Map<UUID, RBACUser> users = new ConcurrentHashMap<>();

    private final Set<String> directoryProviders;

    public RBACUserDAO(Set<String> directoryProviders) {
        this.directoryProviders = directoryProviders;
    }

    /**
     * The store with no directory providers, for lookups. Opening the store is where the real one
     * can fail to reach the database.
     */
    public RBACUserDAO() throws CassandraException {
        this(Collections.emptySet());
    }

    /** The user of that directory with that name (names compare without case), or null. */
    public RBACUser findUser(String provider, String userName) {
        for (RBACUser user : users.values()) {
            if (user.getUser().getProvider().equals(provider) && user.getUser().getUserName().equalsIgnoreCase(userName)) {
                return user;
            }
        }
        return null;
    }

    /**
     * The access control record of a signed-in account. With create set, an account of an enabled
     * directory that has none yet gets one, with no capabilities.
     */
    public synchronized RBACUser convertUser(User user, boolean create) {
        RBACUser rbacUser = findUser(user.getProvider(), user.getUserName());
        if (rbacUser == null && create && directoryProviders.contains(user.getProvider())) {
            rbacUser = saveUser(new RBACUser(UUID.randomUUID(), user));
        }
        return rbacUser;
    }

    public RBACUser saveUser(RBACUser user) {
        users.put(user.getId(), user);
        return user;
    }

    public RBACUser getUser(UUID id) {
        return users.get(id);
    }

    public List<RBACUser> getUsers() {
        return new ArrayList<>(users.values());
    }

    public void deleteUser(UUID id) {
        users.remove(id);
    }
}
