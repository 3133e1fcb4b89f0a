// Stand-in for the log importer's Thrift request: the events to import and the parser to read them
// with ("" is the default parser).
package com.vmware.loginsight.ingestion.importer;

import java.util.List;

public class ImportMessagesRequest {
    private final List<UnparsedMessage> messages;
    private final String parserName;

    public ImportMessagesRequest(List<UnparsedMessage> messages, String parserName) {
        this.messages = messages;
        this.parserName = parserName;
    }

    public List<UnparsedMessage> getMessages() {
        return messages;
    }

    public int getMessagesSize() {
        return messages.size();
    }

    public String getParserName() {
        return parserName;
    }
}
