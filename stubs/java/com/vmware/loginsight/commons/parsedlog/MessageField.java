// Stand-in for the product's parsed-log Thrift struct: one field of an event, either its content or
// a span of the event's text (startPosition and length; startPosition -1 means content is given).
package com.vmware.loginsight.commons.parsedlog;

public class MessageField {
    private String name;
    private String content;
    private int startPosition = -1;
    private int length;

    public String getName() {
        return name;
    }

    public MessageField setName(String name) {
        this.name = name;
        return this;
    }

    public MessageField setContent(String content) {
        this.content = content;
        return this;
    }

    public MessageField setStartPosition(int startPosition) {
        this.startPosition = startPosition;
        return this;
    }

    public MessageField setLength(int length) {
        this.length = length;
        return this;
    }

    /** The content, or the span of text it names; null when the span lies outside the text. */
    public String contentIn(String text) {
        if (startPosition < 0) {
            return content;
        }
        return startPosition + length <= text.length() ? text.substring(startPosition, startPosition + length) : null;
    }
}
