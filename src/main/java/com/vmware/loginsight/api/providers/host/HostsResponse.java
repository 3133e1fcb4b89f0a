package com.vmware.loginsight.api.providers.host;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of hosts and how many match in all.
 */
public class HostsResponse {
    /** A host that sent events: how many, and the time (ms) of its newest. */
    static class Host {
        String hostname;
        long lastReceived;
        long eventCount;
    }

    int total;
    List<Host> hosts = new ArrayList<>();
}
