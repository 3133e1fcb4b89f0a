package com.vmware.loginsight.api.providers.query;

/** The request bodies and parameters of the interactive query API. */
public class QueryApiRequest {
    /**
     * A search: constraints as the simple query URLs write them ("text/CONTAINS error"), an optional
     * time range (ms, end excluded), the page size, the order (ASC or DESC, newest first) and the
     * cancel token the caller got from GET /api/v1/queries/token/new, if any.
     */
    public static class SearchRequest {
        public String constraints = "";
        public Long startTime;
        public Long endTime;
        public int pageSize = 100;
        public String orderByDirection = "DESC";
        public String cancelToken;

        @Override
        public String toString() {
            return "constraints=" + constraints + ", startTime=" + startTime + ", endTime=" + endTime
                + ", pageSize=" + pageSize + ", orderByDirection=" + orderByDirection;
        }
    }

    /**
     * A compare: how many events matching the constraints each value of field had in the first
     * and in the second time range (ms, end excluded); no field counts all matching events.
     */
    public static class CompareRequest {
        public String constraints = "";
        public String field;
        public long firstStartTime;
        public long firstEndTime;
        public long secondStartTime;
        public long secondEndTime;
        public String cancelToken;

        @Override
        public String toString() {
            return "constraints=" + constraints + ", field=" + field + ", first=" + firstStartTime + "-" + firstEndTime
                + ", second=" + secondStartTime + "-" + secondEndTime;
        }
    }

    /** The next page of a search; waits at most timeout ms for a search still running. */
    public static class MoreResultsRequest {
        public final String routingToken;
        public final long timeout;

        public MoreResultsRequest(String routingToken, Long timeout) {
            this.routingToken = routingToken;
            this.timeout = timeout == null ? 0 : Math.max(0, timeout);
        }
    }

    /** The results of a compare; waits at most timeout ms for a compare still running. */
    public static class MoreCompareResultsRequest extends MoreResultsRequest {
        public MoreCompareResultsRequest(String routingToken, Long timeout) {
            super(routingToken, timeout);
        }
    }
}
