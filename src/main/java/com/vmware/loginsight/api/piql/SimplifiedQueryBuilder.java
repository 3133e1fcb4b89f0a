package com.vmware.loginsight.api.piql;

import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.eventstore.EventQuery;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Reads simplified constraints, as the simple query URLs carry them, into a query of the event
 * store and its PIQL text. The constraints are path segments in pairs, a field and its constraint:
 * "text/CONTAINS error/hostname/=web1/timestamp/>1000". A constraint is an operator symbol
 * (=, !=, <, <=, >, >=) followed by the value, or an operator name (CONTAINS, NOT_CONTAINS,
 * STARTS_WITH, NOT_STARTS_WITH, MATCHES_REGEX, NOT_MATCHES_REGEX, EXISTS, NOT_EXISTS, LAST), a blank
 * and the value. "LAST n" means the last n milliseconds and applies to the event time.
 */
public class SimplifiedQueryBuilder {
    private static final String[] SYMBOLS = {">=", "<=", "!=", "=", "<", ">"};

    private final EventQuery query = new EventQuery();
    private long resultsFrom = 1;
    private long resultsTo = 0;

    /** The user the query runs for; every user searches the same store here. */
    public SimplifiedQueryBuilder(User user) {
    }

    /** Segments may be URL-encoded (as in a request path); each is decoded on its own. */
    public SimplifiedQueryBuilder setConstraints(String constraints) throws PiqlException {
        String[] segments = constraints == null ? new String[0] : constraints.replaceAll("^/+|/+$", "").split("/");
        if (segments.length == 1 && segments[0].isEmpty()) {
            return this;
        }
        if (segments.length % 2 != 0) {
            throw new PiqlException("Missing constraint for field " + decode(segments[segments.length - 1]));
        }
        for (int i = 0; i < segments.length; i += 2) {
            addConstraint(decode(segments[i]), decode(segments[i + 1]).trim());
        }
        return this;
    }

    private void addConstraint(String field, String constraint) throws PiqlException {
        String op = null;
        String value = null;
        for (String symbol : SYMBOLS) {
            if (constraint.startsWith(symbol)) {
                op = symbol;
                value = constraint.substring(symbol.length()).trim();
                break;
            }
        }
        if (op == null) {
            int blank = constraint.indexOf(' ');
            op = blank < 0 ? constraint : constraint.substring(0, blank);
            value = blank < 0 ? null : constraint.substring(blank + 1).trim();
        }
        if ("LAST".equalsIgnoreCase(op)) {
            try {
                long since = System.currentTimeMillis() - Long.parseLong(value);
                query.add("timestamp", EventQuery.Operator.GE, String.valueOf(since));
                return;
            } catch (NumberFormatException | NullPointerException e) {
                throw new PiqlException("LAST needs a number of milliseconds: " + constraint);
            }
        }
        EventQuery.Operator operator = EventQuery.Operator.fromSymbol(op);
        if (operator == null) {
            throw new PiqlException("Unknown operator " + op + " for field " + field);
        }
        try {
            query.add(field, operator, operator.takesValue() ? value : null);
        } catch (IllegalArgumentException e) {
            throw new PiqlException(e.getMessage());
        }
    }

    private static String decode(String segment) {
        return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** The first result to return, counted from 1. */
    public SimplifiedQueryBuilder setResultsFrom(long resultsFrom) {
        this.resultsFrom = Math.max(1, resultsFrom);
        return this;
    }

    /** The last result to return; the query returns resultsTo - resultsFrom + 1 events at most. */
    public SimplifiedQueryBuilder setResultsTo(long resultsTo) {
        this.resultsTo = resultsTo;
        return this;
    }

    public SimplifiedQueryBuilder setAscending(boolean ascending) {
        query.setAscending(ascending);
        return this;
    }

    public EventQuery toEventQuery() {
        return query.setLimit((int) Math.max(0, Math.min(Integer.MAX_VALUE, resultsTo - resultsFrom + 1)));
    }

    public String getPiql() {
        return toEventQuery().toPiql();
    }
}
