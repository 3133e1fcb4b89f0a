// Stand-in for the log importer's Thrift struct of one raw event: text, time (ms, 0 when unset),
// indexed and non-indexed fields and the address it came from.
package com.vmware.loginsight.ingestion.importer;

import com.vmware.loginsight.commons.parsedlog.MessageField;

import java.util.ArrayList;
import java.util.List;

/**
 * In this stub both field lists start empty and their getters return the live lists, so a caller
 * can add to them directly.
 */
public class UnparsedMessage {
    private String text;
    private long timestamp;
    private final List<MessageField> fields = new ArrayList<>();
    private final List<MessageField> nonIndexedFields = new ArrayList<>();
    private String incomingAddress;

    public UnparsedMessage setText(String text) {
        this.text = text;
        return this;
    }

    public String getText() {
        return text;
    }

    public UnparsedMessage setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void addToFields(MessageField field) {
        fields.add(field);
    }

    public List<MessageField> getFields() {
        return fields;
    }

    public void addToNonIndexedFields(MessageField field) {
        nonIndexedFields.add(field);
    }

    public List<MessageField> getNonIndexedFields() {
        return nonIndexedFields;
    }

    public UnparsedMessage setIncomingAddress(String incomingAddress) {
        this.incomingAddress = incomingAddress;
        return this;
    }

    public String getIncomingAddress() {
        return incomingAddress;
    }
}
