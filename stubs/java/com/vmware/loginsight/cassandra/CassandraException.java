// Stand-in for the product's outside Cassandra library: a failed database read or write.
package com.vmware.loginsight.cassandra;

public class CassandraException extends Exception {
    public CassandraException(String message) {
        super(message);
    }
}
