// Stand-in for the search engine's Thrift struct of one page of a query's results: the routing
// token that fetches the next page, whether this is the last one, the number of matching events
// and the events of the page (newest first unless asked otherwise).
package com.vmware.loginsight.analytics;

import com.vmware.loginsight.eventstore.StoredEvent;

import java.util.List;

public class SearchResults {
    private final String routingToken;
    private final boolean complete;
    private final Long totalCount;
    private final int offset;
    private final List<StoredEvent> events;

    /** totalCount is null while the search is still running. */
    public SearchResults(String routingToken, boolean complete, Long totalCount, int offset, List<StoredEvent> events) {
        this.routingToken = routingToken;
        this.complete = complete;
        this.totalCount = totalCount;
        this.offset = offset;
        this.events = events;
    }
}
