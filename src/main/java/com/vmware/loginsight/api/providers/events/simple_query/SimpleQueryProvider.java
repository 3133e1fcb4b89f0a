/*
 * Turns simple query requests into EventQuery searches and shapes the replies. dispatch serves GET
 * requests: it takes the constraints from the "path" query parameter or else from the URL after
 * the events prefix, reads the paging or binning parameters, then lists events or aggregates them;
 * queryEventsPost does the listing for a posted SimplifiedQuery. Constraints go through
 * SimplifiedQueryBuilder with the caller's user, and each rejected input becomes a BAD_REQUEST
 * ApiProvidersException handed back as a failed future. Each result reports its duration from the
 * start of handling, and ok() renders it.
 */
package com.vmware.loginsight.api.providers.events.simple_query;

import com.vmware.loginsight.api.piql.PiqlException;
import com.vmware.loginsight.api.piql.SimplifiedQueryBuilder;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.eventstore.EventQuery;
import com.vmware.loginsight.eventstore.EventStore;
import com.vmware.loginsight.eventstore.StoredEvent;
import com.vmware.loginsight.rbac.RBACUser;
import com.vmware.loginsight.web.piql.SimplifiedQuery;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import play.libs.Json;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Results;

/**
 * The simple query API over the event store. GET /api/v1/events/{constraints} answers the matching
 * events (query parameters limit, default 100, and order-by-direction, ASC or DESC, default newest
 * first); GET /api/v1/aggregated-events/{constraints} answers the matching events counted, or
 * otherwise aggregated, over time bins (bin-width in ms, default 60000; aggregation-function COUNT,
 * UCOUNT, MIN, MAX, SUM or AVG; aggregation-field, which all but COUNT need). The constraints are
 * those SimplifiedQueryBuilder reads; they may also come in the "path" query parameter.
 */
public class SimpleQueryProvider {
    public enum Noun {
        EVENTS, AGGREGATED_EVENTS
    }

    /**
     * Group 1 is whatever follows the events or aggregated-events prefix of any version:
     * "/api/v2/aggregated-events/abc" gives "abc", and "/api/v1/events" gives "".
     */
    private static final Pattern PREFIX = Pattern.compile("^/api/v\\d+/(?:aggregated-)?events/?(.*)$");

    public static class EventField {
        public final String name;
        public final String content;

        EventField(String name, String content) {
            this.name = name;
            this.content = content;
        }
    }

    public static class Event {
        public final String text;
        public final long timestamp;
        public final List<EventField> fields = new ArrayList<>();

        /**
         * Copies text, timestamp and every field of the stored event, in the order its field map
         * yields them.
         */
        Event(StoredEvent event) {
            text = event.getText();
            timestamp = event.getTimestamp();
            event.getFields().forEach((name, content) -> fields.add(new EventField(name, content)));
        }
    }

    public static class EventsResult {
        public final boolean complete = true;
        public long duration;
        public final List<Event> events = new ArrayList<>();
    }

    public static class Bin {
        /**
         * Both bounds are inclusive: with width 60000, a bin starting at 120000 ends at 179999.
         */
        public final long minTimestamp;
        public final long maxTimestamp;
        public final double value;

        Bin(long minTimestamp, long maxTimestamp, double value) {
            this.minTimestamp = minTimestamp;
            this.maxTimestamp = maxTimestamp;
            this.value = value;
        }
    }

    public static class AggregatedResult {
        public final boolean complete = true;
        public long duration;
        public final List<Bin> bins = new ArrayList<>();
    }

    /** How a result becomes the reply; callers override it to use their own formatting. */
    public Result ok(Object result) {
        return Results.ok(Json.toJson(result));
    }

    public CompletableFuture<Result> dispatch(Noun noun, RBACUser user, Http.Request request) {
        long start = System.currentTimeMillis();
        try {
            // The path parameter wins whenever present, even when empty; otherwise a request path
            // that does not match PREFIX means no constraints.
            String constraints = request.queryString("path").orElse(null);
            if (constraints == null) {
                Matcher matcher = PREFIX.matcher(request.path());
                constraints = matcher.matches() ? matcher.group(1) : "";
            }
            // Any direction other than ASC, in any letter case, means descending.
            boolean ascending = "ASC".equalsIgnoreCase(request.queryString("order-by-direction").orElse("DESC"));
            SimplifiedQueryBuilder builder = builder(user, constraints).setAscending(ascending);
            if (noun == Noun.EVENTS) {
                // limit must parse as a long above zero; "0", "-5" and "abc" are all rejected.
                builder.setResultsTo(positive(request.queryString("limit").orElse("100"), "limit"));
                return CompletableFuture.completedFuture(ok(events(builder.toEventQuery(), start)));
            }
            long binWidth = positive(request.queryString("bin-width").orElse("60000"), "bin-width");
            String function = request.queryString("aggregation-function").orElse("COUNT").toUpperCase();
            String field = request.queryString("aggregation-field").orElse(null);
            // The function name was upper-cased above, so "avg" is accepted; the name and the
            // field are checked in aggregate().
            return CompletableFuture.completedFuture(ok(aggregate(builder.toEventQuery(), binWidth, function, field, start)));
        } catch (ApiProvidersException e) {
            // Only ApiProvidersException becomes a failed future; any other exception propagates
            // to the caller as thrown.
            return CompletableFuture.failedFuture(e);
        }
    }

    public CompletableFuture<Result> queryEventsPost(RBACUser user, SimplifiedQuery query, Http.Request request) {
        long start = System.currentTimeMillis();
        try {
            // A posted limit of zero or less is rejected; a null orderByDirection counts as
            // descending.
            if (query.limit <= 0) {
                throw badRequest("limit must be a positive number");
            }
            EventQuery eventQuery = builder(user, query.constraints).setResultsTo(query.limit)
                .setAscending("ASC".equalsIgnoreCase(query.orderByDirection)).toEventQuery();
            return CompletableFuture.completedFuture(ok(events(eventQuery, start)));
        } catch (ApiProvidersException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    private static SimplifiedQueryBuilder builder(RBACUser user, String constraints) throws ApiProvidersException {
        try {
            // A null user is passed on as a null User; constraints the builder rejects come back
            // as BAD_REQUEST with the builder's message.
            return new SimplifiedQueryBuilder(user == null ? null : User.fromRBACUser(user)).setConstraints(constraints);
        } catch (PiqlException e) {
            throw badRequest(e.getMessage());
        }
    }

    private static EventsResult events(EventQuery query, long start) {
        EventsResult result = new EventsResult();
        for (StoredEvent event : EventStore.getInstance().search(query)) {
            result.events.add(new Event(event));
        }
        // The duration covers everything since the request's handling began, parameter parsing
        // included.
        result.duration = System.currentTimeMillis() - start;
        return result;
    }

    private static AggregatedResult aggregate(EventQuery query, long binWidth, String function, String field, long start)
            throws ApiProvidersException {
        // A whole-string match against the six names, so unknown names fail before any search.
        if (!function.matches("COUNT|UCOUNT|MIN|MAX|SUM|AVG")) {
            throw badRequest("Unknown aggregation-function " + function);
        }
        if (!function.equals("COUNT") && field == null) {
            throw badRequest("aggregation-function " + function + " needs an aggregation-field");
        }
        // Bin start to the values of the field in it (every event counts for COUNT).
        Map<Long, List<String>> bins = new TreeMap<>();
        for (StoredEvent event : EventStore.getInstance().search(query.setLimit(0))) {
            // Events without the field are skipped, while with no field every event adds an empty
            // value; so COUNT without a field counts all events, but COUNT with a field counts
            // only events that have it.
            String value = field == null ? "" : event.getField(field);
            if (value != null) {
                // floorDiv rounds down for negative times too: 125000 with width 60000 falls in
                // bin 120000, and -1 in bin -60000.
                long bin = Math.floorDiv(event.getTimestamp(), binWidth) * binWidth;
                // The TreeMap keeps bins in ascending order of start; a bin that gets no value
                // never appears, so gaps are not filled with zeros.
                bins.computeIfAbsent(bin, b -> new ArrayList<>()).add(value);
            }
        }
        AggregatedResult result = new AggregatedResult();
        for (Map.Entry<Long, List<String>> bin : bins.entrySet()) {
            result.bins.add(new Bin(bin.getKey(), bin.getKey() + binWidth - 1, aggregate(function, bin.getValue())));
        }
        result.duration = System.currentTimeMillis() - start;
        return result;
    }

    /** Numeric functions take the values that are numbers; a bin without one gives 0. */
    private static double aggregate(String function, List<String> values) {
        // COUNT counts every value, non-numeric ones included; UCOUNT counts distinct strings, so
        // "1" and "1.0" count as two.
        if (function.equals("COUNT")) {
            return values.size();
        }
        if (function.equals("UCOUNT")) {
            Set<String> distinct = new HashSet<>(values);
            return distinct.size();
        }
        List<BigDecimal> numbers = new ArrayList<>();
        for (String value : values) {
            try {
                // Surrounding spaces are trimmed before parsing, and BigDecimal sums exactly
                // before the conversion to double.
                numbers.add(new BigDecimal(value.trim()));
            } catch (NumberFormatException e) {
                // not a number: left out of the numeric functions
            }
        }
        if (numbers.isEmpty()) {
            return 0;
        }
        BigDecimal sum = numbers.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        switch (function) {
            case "MIN": return numbers.stream().min(BigDecimal::compareTo).get().doubleValue();
            case "MAX": return numbers.stream().max(BigDecimal::compareTo).get().doubleValue();
            case "SUM": return sum.doubleValue();
            // Only AVG reaches the default, as the caller has checked the name: for values "2",
            // "x" and "4" the numbers are 2 and 4, so SUM gives 6 and AVG 3, while COUNT on the
            // same bin gives 3.
            default: return sum.doubleValue() / numbers.size();
        }
    }

    private static long positive(String text, String name) throws ApiProvidersException {
        try {
            long value = Long.parseLong(text);
            if (value > 0) {
                return value;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        // Reached both for text that is not a long and for a value of zero or less, with the
        // offending text echoed in the message.
        throw badRequest(name + " must be a positive number: " + text);
    }

    private static ApiProvidersException badRequest(String message) {
        // Every rejection in this class goes through here, as BAD_REQUEST with a message and no
        // field errors.
        return new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, message);
    }
}
