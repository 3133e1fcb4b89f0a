// Stand-in for the product's search engine query: constraints on the fields of stored events, an
// order by time and a limit, with its text form (PIQL) that export tasks keep:
//   SELECT * FROM events WHERE text CONTAINS 'error' AND timestamp >= '1000' ORDER BY timestamp DESC LIMIT 100
// Values are quoted with ' (a ' inside is written ''); EXISTS and NOT_EXISTS take no value.
package com.vmware.loginsight.eventstore;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class EventQuery {
    public enum Operator {
        CONTAINS("CONTAINS"), NOT_CONTAINS("NOT_CONTAINS"), STARTS_WITH("STARTS_WITH"),
        NOT_STARTS_WITH("NOT_STARTS_WITH"), MATCHES_REGEX("MATCHES_REGEX"), NOT_MATCHES_REGEX("NOT_MATCHES_REGEX"),
        EXISTS("EXISTS"), NOT_EXISTS("NOT_EXISTS"), EQ("="), NE("!="), LT("<"), LE("<="), GT(">"), GE(">=");

        public final String symbol;

        Operator(String symbol) {
            this.symbol = symbol;
        }

        /** The operator written as its symbol or name (case-insensitive), or null. */
        public static Operator fromSymbol(String text) {
            for (Operator op : values()) {
                if (op.symbol.equalsIgnoreCase(text)) {
                    return op;
                }
            }
            return null;
        }

        public boolean takesValue() {
            return this != EXISTS && this != NOT_EXISTS;
        }
    }

    /** One condition on a field. Text conditions ignore case; comparisons are numeric when both sides are numbers. */
    public static class Constraint {
        public final String field;
        public final Operator operator;
        public final String value;
        private final Pattern regex;

        public Constraint(String field, Operator operator, String value) {
            if (operator.takesValue() && value == null) {
                throw new IllegalArgumentException("Operator " + operator.symbol + " needs a value");
            }
            this.field = field;
            this.operator = operator;
            this.value = value;
            this.regex = operator == Operator.MATCHES_REGEX || operator == Operator.NOT_MATCHES_REGEX
                ? Pattern.compile(value, Pattern.CASE_INSENSITIVE | Pattern.DOTALL) : null;
        }

        public boolean matches(StoredEvent event) {
            String content = event.getField(field);
            if (operator == Operator.EXISTS || operator == Operator.NOT_EXISTS) {
                return (content != null) == (operator == Operator.EXISTS);
            }
            if (content == null) {
                // An event without the field fails every positive condition and passes every negative one.
                return operator == Operator.NOT_CONTAINS || operator == Operator.NOT_STARTS_WITH
                    || operator == Operator.NOT_MATCHES_REGEX || operator == Operator.NE;
            }
            String c = content.toLowerCase(Locale.ROOT);
            String v = value.toLowerCase(Locale.ROOT);
            switch (operator) {
                case CONTAINS: return c.contains(v);
                case NOT_CONTAINS: return !c.contains(v);
                case STARTS_WITH: return c.startsWith(v);
                case NOT_STARTS_WITH: return !c.startsWith(v);
                case MATCHES_REGEX: return regex.matcher(content).find();
                case NOT_MATCHES_REGEX: return !regex.matcher(content).find();
                default:
                    int cmp = compare(content, value);
                    switch (operator) {
                        case EQ: return cmp == 0;
                        case NE: return cmp != 0;
                        case LT: return cmp < 0;
                        case LE: return cmp <= 0;
                        case GT: return cmp > 0;
                        default: return cmp >= 0;
                    }
            }
        }

        private static int compare(String a, String b) {
            try {
                return new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim()));
            } catch (NumberFormatException e) {
                return a.compareToIgnoreCase(b);
            }
        }
    }

    private final List<Constraint> constraints = new ArrayList<>();
    private int limit;
    private boolean ascending;

    public EventQuery add(String field, Operator operator, String value) {
        constraints.add(new Constraint(field, operator, value));
        return this;
    }

    /** At most this many events; 0 means no limit. */
    public EventQuery setLimit(int limit) {
        this.limit = Math.max(0, limit);
        return this;
    }

    public int getLimit() {
        return limit;
    }

    public EventQuery setAscending(boolean ascending) {
        this.ascending = ascending;
        return this;
    }

    public boolean isAscending() {
        return ascending;
    }

    /** True when the event meets every constraint. */
    public boolean matches(StoredEvent event) {
        for (Constraint constraint : constraints) {
            if (!constraint.matches(event)) {
                return false;
            }
        }
        return true;
    }

    public String toPiql() {
        StringBuilder piql = new StringBuilder("SELECT * FROM events");
        for (int i = 0; i < constraints.size(); i++) {
            Constraint c = constraints.get(i);
            piql.append(i == 0 ? " WHERE " : " AND ").append(c.field).append(' ').append(c.operator.symbol);
            if (c.operator.takesValue()) {
                piql.append(" '").append(c.value.replace("'", "''")).append('\'');
            }
        }
        piql.append(" ORDER BY timestamp ").append(ascending ? "ASC" : "DESC");
        if (limit > 0) {
            piql.append(" LIMIT ").append(limit);
        }
        return piql.toString();
    }

    /** Reads the text form back; throws IllegalArgumentException on text that is not in it. */
    public static EventQuery parsePiql(String piql) {
        List<String> tokens = tokenize(piql);
        EventQuery query = new EventQuery();
        int i = expect(tokens, 0, "SELECT", "*", "FROM", "events");
        if (i < tokens.size() && tokens.get(i).equalsIgnoreCase("WHERE")) {
            do {
                if (i + 2 >= tokens.size()) {
                    throw new IllegalArgumentException("Incomplete condition in PIQL: " + piql);
                }
                String field = unquote(tokens.get(i + 1));
                Operator op = Operator.fromSymbol(tokens.get(i + 2));
                if (op == null) {
                    throw new IllegalArgumentException("Unknown operator in PIQL: " + tokens.get(i + 2));
                }
                i += 3;
                String value = null;
                if (op.takesValue()) {
                    if (i >= tokens.size() || !tokens.get(i).startsWith("'")) {
                        throw new IllegalArgumentException("Missing value in PIQL: " + piql);
                    }
                    value = unquote(tokens.get(i++));
                }
                query.add(field, op, value);
            } while (i < tokens.size() && tokens.get(i).equalsIgnoreCase("AND"));
        }
        if (i < tokens.size() && tokens.get(i).equalsIgnoreCase("ORDER")) {
            i = expect(tokens, i, "ORDER", "BY", "timestamp");
            if (i < tokens.size() && (tokens.get(i).equalsIgnoreCase("ASC") || tokens.get(i).equalsIgnoreCase("DESC"))) {
                query.setAscending(tokens.get(i++).equalsIgnoreCase("ASC"));
            }
        }
        if (i + 1 < tokens.size() && tokens.get(i).equalsIgnoreCase("LIMIT")) {
            try {
                query.setLimit(Integer.parseInt(tokens.get(i + 1)));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Bad LIMIT in PIQL: " + tokens.get(i + 1));
            }
            i += 2;
        }
        if (i != tokens.size()) {
            throw new IllegalArgumentException("Unexpected text in PIQL: " + tokens.get(i));
        }
        return query;
    }

    private static int expect(List<String> tokens, int i, String... words) {
        for (String word : words) {
            if (i >= tokens.size() || !tokens.get(i).equalsIgnoreCase(word)) {
                throw new IllegalArgumentException("PIQL must read " + String.join(" ", words));
            }
            i++;
        }
        return i;
    }

    /** Words split at blanks; a quoted value is one token and keeps its quotes. */
    private static List<String> tokenize(String piql) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < piql.length()) {
            char ch = piql.charAt(i);
            if (Character.isWhitespace(ch)) {
                i++;
            } else if (ch == '\'') {
                int end = i + 1;
                while (true) {
                    end = piql.indexOf('\'', end);
                    if (end < 0) {
                        throw new IllegalArgumentException("Unclosed quote in PIQL");
                    }
                    if (end + 1 < piql.length() && piql.charAt(end + 1) == '\'') {
                        end += 2;
                    } else {
                        break;
                    }
                }
                tokens.add(piql.substring(i, end + 1));
                i = end + 1;
            } else {
                int end = i;
                while (end < piql.length() && !Character.isWhitespace(piql.charAt(end))) {
                    end++;
                }
                tokens.add(piql.substring(i, end));
                i = end;
            }
        }
        return tokens;
    }

    private static String unquote(String token) {
        return token.startsWith("'") ? token.substring(1, token.length() - 1).replace("''", "'") : token;
    }
}
