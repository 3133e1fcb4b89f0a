// Stand-in for the daemon's Thrift struct naming a statistic: group, type and name (a map key).
package com.vmware.loginsight.stats;

import java.util.Objects;

public class StatId {
    private final String group;
    private final String type;
    private final String name;

    public StatId(String group, String type, String name) {
        this.group = group;
        this.type = type;
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StatId && Objects.equals(group, ((StatId) o).group)
            && Objects.equals(type, ((StatId) o).type) && Objects.equals(name, ((StatId) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(group, type, name);
    }
}
