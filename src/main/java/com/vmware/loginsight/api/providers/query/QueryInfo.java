package com.vmware.loginsight.api.providers.query;

/** A query or compare of the user, as GET /api/v1/queries lists it. */
public class QueryInfo {
    public final String routingToken;
    public final String cancelToken;
    public final String kind;
    public final String request;
    public final long startTime;
    /** RUNNING or COMPLETE. */
    public final String state;

    QueryInfo(String routingToken, String cancelToken, String kind, String request, long startTime, String state) {
        this.routingToken = routingToken;
        this.cancelToken = cancelToken;
        this.kind = kind;
        this.request = request;
        this.startTime = startTime;
        this.state = state;
    }
}
