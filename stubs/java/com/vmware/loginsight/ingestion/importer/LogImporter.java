// Stand-in for the product's log importer service (the ingestion pipeline, reached over Thrift):
// reads the events with the default parser and appends them to the in-memory event store.
package com.vmware.loginsight.ingestion.importer;

import com.vmware.loginsight.commons.parsedlog.MessageField;
import com.vmware.loginsight.eventstore.EventStore;
import com.vmware.loginsight.eventstore.StoredEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TException;

public class LogImporter {
    private static final LogImporter instance = new LogImporter();

    public static LogImporter getInstance() {
        return instance;
    }

    /**
     * Only the default parser ("") is installed. The source is the address the event came from;
     * the host is the sender's hostname field, or the source when it sends none.
     */
    public ImportMessagesResponse importMessages(ImportMessagesRequest request) throws TException {
        if (!request.getParserName().isEmpty()) {
            return new ImportMessagesResponse(false, "Unknown parser: " + request.getParserName());
        }
        long now = System.currentTimeMillis();
        List<StoredEvent> events = new ArrayList<>();
        for (UnparsedMessage message : request.getMessages()) {
            String text = message.getText() == null ? "" : message.getText();
            Map<String, String> fields = new LinkedHashMap<>();
            if (message.getIncomingAddress() != null) {
                fields.put(StoredEvent.SOURCE, message.getIncomingAddress());
            }
            List<MessageField> all = new ArrayList<>(message.getFields());
            all.addAll(message.getNonIndexedFields());
            for (MessageField field : all) {
                String content = field.contentIn(text);
                if (content != null) {
                    fields.put(field.getName(), content);
                }
            }
            fields.putIfAbsent(StoredEvent.HOSTNAME, fields.getOrDefault(StoredEvent.SOURCE, ""));
            events.add(new StoredEvent(message.getTimestamp() > 0 ? message.getTimestamp() : now, text, fields));
        }
        EventStore.getInstance().append(events);
        return new ImportMessagesResponse(true, null);
    }

    /** Events are stored as they arrive, so nothing is ever waiting to be flushed. */
    public boolean flush(long timeout) throws TException {
        return true;
    }
}
