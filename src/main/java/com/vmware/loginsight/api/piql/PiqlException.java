package com.vmware.loginsight.api.piql;

/** A query that cannot be read: an unknown operator, a field without its constraint, a bad value. */
public class PiqlException extends Exception {
    public PiqlException(String message) {
        super(message);
    }
}
