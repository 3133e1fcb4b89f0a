// Stand-in for the product's event store and search engine: the one in-memory store of the events
// this node has ingested. The log importer stand-in appends to it; queries, log exports, host lists
// and usage reports read it through search(EventQuery) and the other read-only members here.
//
// API: getInstance(); append(events); search(query) (matching events, ordered and limited as the
// query says); getTimeRange(); size(); getFieldNames(); setExtractedFields(...) and
// getExtractedFieldNames() for fields found in the text by content-pack regular expressions.
package com.vmware.loginsight.eventstore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventStore {
    private static final EventStore instance = new EventStore();

    private final List<StoredEvent> events = new ArrayList<>();
    /** Field name (lower case) to the pattern whose first group is the field's value. */
    private volatile Map<String, Pattern> extractedFields = Collections.emptyMap();

    public static EventStore getInstance() {
        return instance;
    }

    public synchronized void append(Collection<StoredEvent> newEvents) {
        events.addAll(newEvents);
    }

    public synchronized int size() {
        return events.size();
    }

    /**
     * The events that match the query, ordered by time (newest first unless the query asks for
     * ascending order, events of the same time then last-come first), at most the query's limit.
     */
    public List<StoredEvent> search(EventQuery query) {
        List<StoredEvent> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(events);
        }
        List<StoredEvent> matching = new ArrayList<>();
        for (StoredEvent event : snapshot) {
            if (query.matches(event)) {
                matching.add(event);
            }
        }
        Comparator<StoredEvent> byTime = Comparator.comparingLong(StoredEvent::getTimestamp);
        if (!query.isAscending()) {
            Collections.reverse(matching);
            byTime = byTime.reversed();
        }
        matching.sort(byTime);
        int limit = query.getLimit();
        return limit > 0 && matching.size() > limit ? new ArrayList<>(matching.subList(0, limit)) : matching;
    }

    /** {oldest, newest} timestamp of the stored events, or null while the store is empty. */
    public synchronized long[] getTimeRange() {
        if (events.isEmpty()) {
            return null;
        }
        long oldest = Long.MAX_VALUE;
        long newest = Long.MIN_VALUE;
        for (StoredEvent event : events) {
            oldest = Math.min(oldest, event.getTimestamp());
            newest = Math.max(newest, event.getTimestamp());
        }
        return new long[] {oldest, newest};
    }

    /** The names of the fields stored with any event, sorted. */
    public synchronized TreeSet<String> getFieldNames() {
        TreeSet<String> names = new TreeSet<>();
        for (StoredEvent event : events) {
            names.addAll(event.getFields().keySet());
        }
        return names;
    }

    /** Replaces the extracted-field definitions: name to a pattern whose first group is the value. */
    public void setExtractedFields(Map<String, Pattern> definitions) {
        Map<String, Pattern> copy = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        copy.putAll(definitions);
        extractedFields = Collections.unmodifiableMap(copy);
    }

    public TreeSet<String> getExtractedFieldNames() {
        return new TreeSet<>(extractedFields.keySet());
    }

    /** The value an extracted-field definition finds in the text, or null. */
    String extractField(String name, String text) {
        Pattern pattern = extractedFields.get(name);
        if (pattern == null) {
            return null;
        }
        Matcher matcher = pattern.matcher(text);
        return matcher.find() && matcher.groupCount() > 0 ? matcher.group(1) : null;
    }
}
