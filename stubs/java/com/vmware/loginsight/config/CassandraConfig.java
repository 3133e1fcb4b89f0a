// Stand-in for the product's outside configuration library: the database's section.
package com.vmware.loginsight.config;

public class CassandraConfig implements IConfigSectionHandler {
    private Keyspace defaultKeyspace = new Keyspace();

    /** The keyspace a table name without one belongs to. */
    public static class Keyspace {
        private String keyspace = "logdb";

        public String getKeyspace() {
            return keyspace;
        }
    }

    public Keyspace getDefaultKeyspace() {
        return defaultKeyspace;
    }
}
