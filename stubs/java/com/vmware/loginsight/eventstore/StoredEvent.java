// Stand-in for the product's event store (its search engine's storage): one stored event, its
// text, its time (ms since the epoch) and its named fields. Fields the event does not carry may
// still be found through the extracted-field definitions of the store (see EventStore).
package com.vmware.loginsight.eventstore;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class StoredEvent {
    /** The static fields every stored event has: its text, time, source address and host. */
    public static final String TEXT = "text";
    public static final String TIMESTAMP = "timestamp";
    public static final String SOURCE = "source";
    public static final String HOSTNAME = "hostname";

    private final long timestamp;
    private final String text;
    private final Map<String, String> fields;

    /** fields: names to contents in the order given; the map is copied. */
    public StoredEvent(long timestamp, String text, Map<String, String> fields) {
        this.timestamp = timestamp;
        this.text = text == null ? "" : text;
        this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getText() {
        return text;
    }

    /** The fields stored with the event (source, hostname, the sender's fields, __li_* fields). */
    public Map<String, String> getFields() {
        return fields;
    }

    /**
     * The value of a field by name (case-insensitive): text and timestamp, then the stored fields,
     * then a field the store's extracted-field definitions find in the text; null when none has it.
     */
    public String getField(String name) {
        if (TEXT.equalsIgnoreCase(name)) {
            return text;
        }
        if (TIMESTAMP.equalsIgnoreCase(name)) {
            return String.valueOf(timestamp);
        }
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (field.getKey().equalsIgnoreCase(name)) {
                return field.getValue();
            }
        }
        return EventStore.getInstance().extractField(name, text);
    }
}
