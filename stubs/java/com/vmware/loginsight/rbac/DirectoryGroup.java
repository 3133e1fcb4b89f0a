// Stand-in for the product's outside RBAC library: a group of a user directory (Active Directory or
// vIDM) and the roles its members get.
package com.vmware.loginsight.rbac;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

public class DirectoryGroup {
    private final String provider;
    private final String domain;
    private final String name;
    private final Set<UUID> roleIds = new CopyOnWriteArraySet<>();

    public DirectoryGroup(String provider, String domain, String name) {
        this.provider = provider;
        this.domain = domain;
        this.name = name;
    }

    public String getProvider() {
        return provider;
    }

    public String getDomain() {
        return domain;
    }

    public String getName() {
        return name;
    }

    public Set<UUID> getRoleIds() {
        return roleIds;
    }
}
