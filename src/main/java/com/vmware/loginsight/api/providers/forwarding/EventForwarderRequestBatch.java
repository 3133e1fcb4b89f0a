package com.vmware.loginsight.api.providers.forwarding;

import java.util.ArrayList;

/**
 * Several forwarder configurations added in one call; the body is a JSON array of them.
 */
public class EventForwarderRequestBatch extends ArrayList<EventForwarderRequest> {
}
