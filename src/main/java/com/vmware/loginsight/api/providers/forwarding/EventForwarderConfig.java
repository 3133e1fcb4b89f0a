package com.vmware.loginsight.api.providers.forwarding;

/**
 * A stored forwarder: the configuration with its defaults filled in, its id and when it was added.
 */
public class EventForwarderConfig extends EventForwarderRequest {
    public String id;
    public Long creationTime;

    EventForwarderConfig copy() {
        EventForwarderConfig copy = new EventForwarderConfig();
        copySetFieldsTo(copy);
        copy.id = id;
        copy.creationTime = creationTime;
        return copy;
    }
}
