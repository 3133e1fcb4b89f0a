// Stand-in for the product's Cassandra client: a session on the local database. The tables live in
// memory for the life of the process, each a map from row key to the row's JSON; a table must be
// created before it is used, as in the database.
package com.vmware.loginsight.cassandra;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CassandraClient {
    private static final Map<String, Map<String, String>> tables = new ConcurrentHashMap<>();

    /** Creates the table unless it exists. */
    public void createTable(String name) {
        tables.putIfAbsent(name, new ConcurrentHashMap<>());
    }

    /** The rows of the table; changes to the map are changes to the table. */
    public Map<String, String> table(String name) {
        Map<String, String> table = tables.get(name);
        if (table == null) {
            throw new IllegalStateException("unconfigured table " + name);
        }
        return table;
    }
}
