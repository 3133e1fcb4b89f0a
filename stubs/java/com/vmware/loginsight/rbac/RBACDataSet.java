// Stand-in for the product's outside RBAC library: a data set, the part of the events (those its
// filters match) that the users and roles given it may see.
package com.vmware.loginsight.rbac;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RBACDataSet {
    /** Events whose field compares by the operator to one of the values. */
    public static class Filter {
        public final String field;
        public final String operator;
        public final List<String> values;

        public Filter(String field, String operator, List<String> values) {
            this.field = field;
            this.operator = operator;
            this.values = values == null ? new ArrayList<>() : new ArrayList<>(values);
        }
    }

    private final UUID id;
    private volatile String name;
    private volatile String description;
    private volatile List<Filter> filters = new ArrayList<>();

    public RBACDataSet(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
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

    public List<Filter> getFilters() {
        return filters;
    }

    public void setFilters(List<Filter> filters) {
        this.filters = new ArrayList<>(filters);
    }
}
