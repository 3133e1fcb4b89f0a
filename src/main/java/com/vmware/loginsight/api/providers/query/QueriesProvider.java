/*
 * Runs interactive searches and compares over the event store on a shared worker pool and tracks
 * each one in a map keyed by a random routing token. query and compare parse the constraints,
 * register a Running record through start, and return a future built by results. getMoreResults
 * and getMoreCompareResults find the record again and build another such future from it. The
 * worker completes each record's work future, or cancel fails it, and a search's page cursor lives
 * in the record. forgetOld drops records finished more than ten minutes ago whenever a query
 * starts, is looked up or is listed.
 */
package com.vmware.loginsight.api.providers.query;

import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.api.piql.PiqlException;
import com.vmware.loginsight.api.piql.SimplifiedQueryBuilder;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.compare.util.CompareResults;
import com.vmware.loginsight.eventstore.EventQuery;
import com.vmware.loginsight.eventstore.EventStore;
import com.vmware.loginsight.eventstore.StoredEvent;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Interactive searches and compares over the event store. Each runs on a worker thread; its
 * routing token fetches the results (a search page by page), its cancel token (or the routing
 * token) cancels it. Finished ones are kept for ten minutes, then forgotten.
 */
public class QueriesProvider {
    /**
     * Single shared instance, so every caller sees the same running map and token set.
     */
    private static final QueriesProvider instance = new QueriesProvider();
    /**
     * 600,000 ms, measured by forgetOld from when a query finished, not from when it started.
     */
    private static final long KEEP_MILLIS = TimeUnit.MINUTES.toMillis(10);
    /**
     * Kind tags stored in each record; find and cancel match only a record of the requested kind,
     * and the tags appear in error messages and QueryInfo.
     */
    private static final String SEARCH = "search";
    private static final String COMPARE = "compare";

    /**
     * Cached pool: each started query gets a thread, reused once idle, with no upper bound on how
     * many run at once.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("QueryExecutor"));
    /**
     * Keyed by routing token; entries leave only through cancel or forgetOld.
     */
    private final Map<String, Running> running = new ConcurrentHashMap<>();
    /** Cancel tokens handed out and not yet used by a query. */
    private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();

    /**
     * State of one search or compare, shared by the worker thread, the request threads and the
     * timeout timer.
     */
    private static class Running {
        /**
         * Random per record and fixed at construction; it is the map key and what callers use to
         * fetch results.
         */
        final String routingToken = UUID.randomUUID().toString();
        final String cancelToken;
        final String kind;
        final RBACUser user;
        final String request;
        final long startTime = System.currentTimeMillis();
        final int pageSize;
        final CompletableFuture<Object> work = new CompletableFuture<>();
        /**
         * Written by the worker once the work future is complete and read by forgetOld on other
         * threads; 0 means still running, so an unfinished query is never forgotten.
         */
        volatile long finishedAt;
        /** How many events of a search have been handed out. */
        int delivered;

        Running(String kind, String cancelToken, RBACUser user, String request, int pageSize) {
            this.kind = kind;
            // Without a caller-supplied cancel token the routing token doubles as one, so cancel
            // can still match the record.
            this.cancelToken = cancelToken == null ? routingToken : cancelToken;
            this.user = user;
            this.request = request;
            this.pageSize = pageSize;
        }
    }

    public static QueriesProvider getInstance() {
        return instance;
    }

    /**
     * Each token is recorded as issued; start takes it out again once a query uses it.
     */
    public String generateQueryRequestToken() {
        String token = UUID.randomUUID().toString();
        issuedTokens.add(token);
        return token;
    }

    public String generateCompareCancelToken() {
        // Draws from the same token set, so a token from either method can be used by either kind
        // of query.
        return generateQueryRequestToken();
    }

    public CompletableFuture<SearchResults> query(RBACUser user, QueryApiRequest.SearchRequest req) throws ApiProvidersException {
        // A page size of 0 would never move the cursor in nextPage.
        if (req.pageSize <= 0) {
            throw badRequest("pageSize must be a positive number");
        }
        // Only ASC, in any case, sorts ascending; DESC, null or any other text sorts descending.
        EventQuery query = parse(req.constraints).setAscending("ASC".equalsIgnoreCase(req.orderByDirection));
        if (req.startTime != null) {
            // Start inclusive and end exclusive, so ranges 0-1000 and 1000-2000 never both match
            // an event at 1000.
            query.add(StoredEvent.TIMESTAMP, EventQuery.Operator.GE, String.valueOf(req.startTime));
        }
        if (req.endTime != null) {
            query.add(StoredEvent.TIMESTAMP, EventQuery.Operator.LT, String.valueOf(req.endTime));
        }
        Running search = start(new Running(SEARCH, req.cancelToken, user, req.toString(), req.pageSize),
            () -> EventStore.getInstance().search(query));
        // No timeout: the first page is answered only once the whole search has finished.
        return results(search, Long.MAX_VALUE, () -> nextPage(search));
    }

    public CompletableFuture<SearchResults> getMoreResults(QueryApiRequest.MoreResultsRequest req) throws ApiProvidersException {
        Running search = find(req.routingToken, SEARCH);
        // The caller's timeout bounds the wait; with 0 a search still running answers almost at
        // once with an incomplete, empty page.
        return results(search, req.timeout, () -> nextPage(search));
    }

    public CompletableFuture<CompareResults> compare(RBACUser user, QueryApiRequest.CompareRequest req) throws ApiProvidersException {
        // Each range must be non-empty; the two may overlap, and an event in both then counts only
        // for the first.
        if (req.firstStartTime >= req.firstEndTime || req.secondStartTime >= req.secondEndTime) {
            throw badRequest("Each time range must start before it ends");
        }
        EventQuery query = parse(req.constraints);
        // Page size 0, since a compare returns all its rows at once.
        Running compare = start(new Running(COMPARE, req.cancelToken, user, req.toString(), 0), () -> {
            Map<String, long[]> counts = new TreeMap<>();
            for (StoredEvent event : EventStore.getInstance().search(query)) {
                // Without a field every event counts under the single key *; an event lacking the
                // field is skipped.
                String value = req.field == null ? "*" : event.getField(req.field);
                long time = event.getTimestamp();
                // 0 for the first range, 1 for the second, -1 for neither; with ranges 1000-2000
                // and 2000-3000 an event at 2000 lands in range 1 and one at 3000 in neither.
                int range = time >= req.firstStartTime && time < req.firstEndTime ? 0
                    : time >= req.secondStartTime && time < req.secondEndTime ? 1 : -1;
                if (value != null && range >= 0) {
                    // Each value holds a pair of counts, first range then second; an event with
                    // value a at 1500 makes the pair for a [1, 0].
                    counts.computeIfAbsent(value, v -> new long[2])[range]++;
                }
            }
            // TreeMap iteration gives rows sorted by value.
            return counts.entrySet().stream().map(e -> new CompareResults.Row(e.getKey(), e.getValue()[0], e.getValue()[1]))
                .collect(Collectors.toList());
        });
        return results(compare, Long.MAX_VALUE, () -> compareResults(compare));
    }

    public CompletableFuture<CompareResults> getMoreCompareResults(QueryApiRequest.MoreCompareResultsRequest req)
            throws ApiProvidersException {
        Running compare = find(req.routingToken, COMPARE);
        return results(compare, req.timeout, () -> compareResults(compare));
    }

    public void cancelQuery(String token) throws ApiProvidersException {
        cancel(token, SEARCH);
    }

    public void cancelCompareQuery(String token) throws ApiProvidersException {
        cancel(token, COMPARE);
    }

    /** The user's searches and compares, oldest first. */
    public List<QueryInfo> listQueries(RBACUser user) {
        forgetOld();
        // Only records whose user id equals the caller's; canceled records are already gone from
        // the map.
        return running.values().stream().filter(r -> r.user.getId().equals(user.getId()))
            .sorted((a, b) -> Long.compare(a.startTime, b.startTime))
            .map(r -> new QueryInfo(r.routingToken, r.cancelToken, r.kind, r.request, r.startTime,
                r.work.isDone() ? "COMPLETE" : "RUNNING"))
            .collect(Collectors.toList());
    }

    /** The times of the oldest and the newest stored event (0 and 0 while there are none). */
    public TimeRange getTimeRange() throws ApiProvidersException {
        long[] range = EventStore.getInstance().getTimeRange();
        // The store answers null when it holds no events.
        return range == null ? new TimeRange(0, 0) : new TimeRange(range[0], range[1]);
    }

    private Running start(Running query, Supplier<Object> work) {
        forgetOld();
        // The token is now in use; taking it out of the issued set makes cancel look the query up
        // in running instead of just spending the token.
        issuedTokens.remove(query.cancelToken);
        // Registered before the work is submitted, so find and cancel can reach it before the
        // worker begins.
        running.put(query.routingToken, query);
        executor.execute(() -> {
            try {
                // A value arriving after cancel has failed the future is ignored, since a
                // CompletableFuture completes only once.
                query.work.complete(work.get());
            } catch (RuntimeException e) {
                // Runtime failures of the store become the future's error and reach callers
                // through results.
                query.work.completeExceptionally(e);
            }
            // Set on success and on failure alike, starting the ten-minute keep period.
            query.finishedAt = System.currentTimeMillis();
        });
        return query;
    }

    /**
     * The answer once the work is done, or the still-running answer (computed with the work not
     * done) after timeout ms, whichever comes first.
     */
    private static <T> CompletableFuture<T> results(Running query, long timeout, Supplier<T> answer) {
        // A fresh future per call, so several callers can wait on the same query.
        CompletableFuture<T> result = new CompletableFuture<>();
        Runnable reply = () -> {
            // Locking the record keeps the timer and the completion from running nextPage's cursor
            // update at once, and the isDone check lets only the first of them answer.
            synchronized (query) {
                if (!result.isDone()) {
                    result.complete(answer.get());
                }
            }
        };
        // Runs at once on the calling thread if the work is already done, otherwise on the thread
        // that completes it.
        query.work.whenComplete((value, error) -> {
            if (error != null) {
                // Failures and cancellations reach the caller as the error, e.g. GONE after
                // cancel.
                result.completeExceptionally(error);
            } else {
                reply.run();
            }
        });
        // Long.MAX_VALUE means no timer: the answer comes only when the work ends.
        if (timeout < Long.MAX_VALUE) {
            // After timeout ms the reply may run with the work unfinished, which gives the
            // still-running answer.
            CompletableFuture.delayedExecutor(timeout, TimeUnit.MILLISECONDS).execute(reply);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static SearchResults nextPage(Running search) {
        if (!search.work.isDone()) {
            // Still running: not complete, no total, no events, and the cursor stays where it is.
            return new SearchResults(search.routingToken, false, null, search.delivered, Collections.emptyList());
        }
        List<StoredEvent> events = (List<StoredEvent>) search.work.join();
        int from = search.delivered;
        // Moves the cursor by at most one page; with 250 events and page size 100, calls return
        // events 0-100, 100-200, then 200-250 marked complete, and any later call an empty page.
        search.delivered = Math.min(events.size(), from + search.pageSize);
        return new SearchResults(search.routingToken, search.delivered >= events.size(), (long) events.size(), from,
            new ArrayList<>(events.subList(from, search.delivered)));
    }

    @SuppressWarnings("unchecked")
    private static CompareResults compareResults(Running compare) {
        // Rows are given only once the work is done; before that the answer is incomplete with no
        // rows.
        return compare.work.isDone()
            ? new CompareResults(compare.routingToken, true, (List<CompareResults.Row>) compare.work.join())
            : new CompareResults(compare.routingToken, false, null);
    }

    private Running find(String routingToken, String kind) throws ApiProvidersException {
        forgetOld();
        Running query = running.get(routingToken);
        // A token of the other kind is NOT_FOUND, as is one whose record was forgotten.
        if (query == null || !query.kind.equals(kind)) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND, "No " + kind + " has routing token " + routingToken);
        }
        return query;
    }

    /** A token handed out but not used yet is spent, so no query can start with it any more. */
    private void cancel(String token, String kind) throws ApiProvidersException {
        // A token issued but not yet used by any query is spent here and the call ends without
        // touching running queries.
        if (issuedTokens.remove(token)) {
            return;
        }
        for (Running query : running.values()) {
            // Either token of a record cancels it, but only for the matching kind; the first match
            // ends the loop.
            if (query.kind.equals(kind) && (query.cancelToken.equals(token) || query.routingToken.equals(token))) {
                // Removed first, so later find calls answer NOT_FOUND.
                running.remove(query.routingToken);
                // Fails every waiting results future with GONE; the worker thread is not
                // interrupted, and its later value is discarded.
                query.work.completeExceptionally(new ApiProvidersException(ApiProvidersException.HttpResponseCode.GONE,
                    "The " + kind + " was canceled"));
                return;
            }
        }
        throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND, "No " + kind + " has token " + token);
    }

    private void forgetOld() {
        long now = System.currentTimeMillis();
        // Only finished records count; one that runs for hours stays until it ends.
        running.values().removeIf(query -> query.finishedAt > 0 && now - query.finishedAt > KEEP_MILLIS);
    }

    private static EventQuery parse(String constraints) throws ApiProvidersException {
        try {
            return new SimplifiedQueryBuilder(null).setConstraints(constraints).toEventQuery();
        } catch (PiqlException e) {
            // Parse errors of the constraints become BAD_REQUEST carrying the parser's message.
            throw badRequest(e.getMessage());
        }
    }

    private static ApiProvidersException badRequest(String message) {
        return new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, message);
    }
}
