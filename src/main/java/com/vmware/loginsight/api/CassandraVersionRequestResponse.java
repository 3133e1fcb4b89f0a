package com.vmware.loginsight.api;

/**
 * {"version"}: the database version to install (PUT) or the one installed (GET).
 */
public class CassandraVersionRequestResponse {
    public String version;

    public CassandraVersionRequestResponse() {
    }

    public CassandraVersionRequestResponse(String version) {
        this.version = version;
    }
}
