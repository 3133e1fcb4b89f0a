// Stand-in for the product's outside RBAC library: a user as access control knows it, with the
// capabilities granted to it.
package com.vmware.loginsight.rbac;

import com.vmware.loginsight.commons.db.data.User;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class RBACUser {
    private final UUID id;
    private final User user;
    private final Set<Capability> capabilities = Collections.synchronizedSet(new LinkedHashSet<>());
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

    public Set<Capability> getCapabilities() {
        return capabilities;
    }

    public String getApiKey() {
        return apiKey;
    }
}
