/*
 * Lists the hosts that sent events by scanning every event the store returns for an empty query,
 * grouping them by hostname and keeping each host's count and newest timestamp. Matching is a
 * case-insensitive substring test. Results sort newest first, with ties broken by name; offset and
 * limit then cut one page, while total counts every match.
 */
package com.vmware.loginsight.api.providers.host;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.eventstore.EventQuery;
import com.vmware.loginsight.eventstore.EventStore;
import com.vmware.loginsight.eventstore.StoredEvent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The hosts that sent events, read from the event store: each distinct hostname field of the
 * stored events.
 */
public class HostsProvider {
    private static final HostsProvider instance = new HostsProvider();

    public static HostsProvider getInstance() {
        return instance;
    }

    public HostsResponse loadHosts(HostsRequest request) throws ApiProvidersException {
        if (request.offset < 0 || request.limit < 0) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, "offset and limit can't be negative.");
        }
        // A null filter becomes "", which every name contains, so all hosts match.
        String filter = request.hostnameFilter == null ? "" : request.hostnameFilter.toLowerCase(Locale.ROOT);
        Map<String, HostsResponse.Host> hosts = new LinkedHashMap<>();
        for (StoredEvent event : EventStore.getInstance().search(new EventQuery())) {
            String name = event.getField(StoredEvent.HOSTNAME);
            if (name == null || name.isEmpty() || !name.toLowerCase(Locale.ROOT).contains(filter)) {
                continue;
            }
            // Keyed by the name as sent, so names that differ only in case are separate hosts.
            HostsResponse.Host host = hosts.computeIfAbsent(name, key -> new HostsResponse.Host());
            host.hostname = name;
            // A new Host starts with lastReceived at 0, so its first event sets the value.
            host.lastReceived = Math.max(host.lastReceived, event.getTimestamp());
            host.eventCount++;
        }
        List<HostsResponse.Host> sorted = new ArrayList<>(hosts.values());
        sorted.sort(Comparator.comparingLong((HostsResponse.Host host) -> host.lastReceived).reversed()
            .thenComparing(host -> host.hostname));
        HostsResponse response = new HostsResponse();
        response.total = sorted.size();
        // With 5 hosts, offset 3 and limit 10 give from 3 and to 5, a page of two; offset 8 gives
        // an empty page; limit 0 takes every host after the offset.
        int from = Math.min(request.offset, sorted.size());
        int to = request.limit == 0 ? sorted.size() : Math.min(sorted.size(), from + request.limit);
        response.hosts.addAll(sorted.subList(from, to));
        return response;
    }
}
