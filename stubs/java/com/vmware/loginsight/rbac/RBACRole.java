// Stand-in for the product's outside RBAC library: a role, the capabilities and data sets it gives
// its users. A built-in role can't be changed; a role with an owner holds the capabilities given to
// that one user.
package com.vmware.loginsight.rbac;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

public class RBACRole {
    private final UUID id;
    private final boolean builtIn;
    private final UUID ownerId;
    private volatile String name;
    private volatile String description;
    private final Set<Capability> capabilities = new CopyOnWriteArraySet<>();
    private final Set<UUID> dataSetIds = new CopyOnWriteArraySet<>();

    public RBACRole(UUID id, String name, boolean builtIn, UUID ownerId) {
        this.id = id;
        this.name = name;
        this.builtIn = builtIn;
        this.ownerId = ownerId;
    }

    public UUID getId() {
        return id;
    }

    public boolean isBuiltIn() {
        return builtIn;
    }

    /** The user whose own capabilities this role holds, or null for a shared role. */
    public UUID getOwnerId() {
        return ownerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Set<Capability> getCapabilities() {
        return capabilities;
    }

    public Set<UUID> getDataSetIds() {
        return dataSetIds;
    }
}
