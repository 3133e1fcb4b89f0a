// Stand-in for the product's directory group database (Cassandra): keeps the Active Directory and
// vIDM groups given roles in memory for the life of the process. Domains and names compare
// without case, as the directories do.
package com.vmware.loginsight.database.dao;

import com.vmware.loginsight.rbac.DirectoryGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DirectoryGroupDAO {
    private static final Map<String, DirectoryGroup> groups = new ConcurrentHashMap<>();

    private static String key(String provider, String domain, String name) {
        return provider + "\n" + domain.toLowerCase(Locale.ROOT) + "\n" + name.toLowerCase(Locale.ROOT);
    }

    public DirectoryGroup getGroup(String provider, String domain, String name) {
        return groups.get(key(provider, domain, name));
    }

    public List<DirectoryGroup> getGroups() {
        return new ArrayList<>(groups.values());
    }

    public DirectoryGroup saveGroup(DirectoryGroup group) {
        groups.put(key(group.getProvider(), group.getDomain(), group.getName()), group);
        return group;
    }

    public void deleteGroup(String provider, String domain, String name) {
        groups.remove(key(provider, domain, name));
    }
}
