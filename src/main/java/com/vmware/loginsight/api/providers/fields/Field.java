package com.vmware.loginsight.api.providers.fields;

import java.util.Objects;

/** A field a user can query, {"name", "builtin"}; fields sort by name. */
public class Field implements Comparable<Field> {
    private final String name;
    private final boolean builtin;

    public Field(String name, boolean builtin) {
        this.name = name;
        this.builtin = builtin;
    }

    @Override
    public int compareTo(Field other) {
        int byName = name.compareTo(other.name);
        return byName != 0 ? byName : Boolean.compare(builtin, other.builtin);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Field && name.equals(((Field) o).name) && builtin == ((Field) o).builtin;
    }

    /** Value-based, so the ETag of an unchanged field list stays the same. */
    @Override
    public int hashCode() {
        return Objects.hash(name, builtin);
    }
}
