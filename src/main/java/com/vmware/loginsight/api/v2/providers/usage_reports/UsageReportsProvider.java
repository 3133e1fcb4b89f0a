package com.vmware.loginsight.api.v2.providers.usage_reports;

import com.vmware.loginsight.eventstore.EventQuery;
import com.vmware.loginsight.eventstore.EventStore;
import com.vmware.loginsight.eventstore.StoredEvent;
import com.vmware.loginsight.rbac.RBACUser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * How much has been ingested: the events of the event store in the request's time range, and
 * their volume (bytes of text), in all and per value of the groupBy field.
 */
public class UsageReportsProvider {
    private static final UsageReportsProvider instance = new UsageReportsProvider();

    public static UsageReportsProvider getInstance() {
        return instance;
    }

    /** The report. */
    public static class UsageReport {
        long startTime;
        long endTime;
        String groupBy;
        long events;
        long bytes;
        List<Usage> usage = new ArrayList<>();
    }

    /** The usage of one value of the groupBy field; events without the field count under "". */
    public static class Usage {
        String value;
        long events;
        long bytes;
    }

    public UsageReport getUsage(RBACUser user, UsageReportsRequest req) {
        EventQuery query = new EventQuery()
            .add(StoredEvent.TIMESTAMP, EventQuery.Operator.GE, String.valueOf(req.startTime))
            .add(StoredEvent.TIMESTAMP, EventQuery.Operator.LT, String.valueOf(req.endTime));
        UsageReport report = new UsageReport();
        report.startTime = req.startTime;
        report.endTime = req.endTime;
        report.groupBy = req.groupBy;
        Map<String, Usage> byValue = new TreeMap<>();
        for (StoredEvent event : EventStore.getInstance().search(query)) {
            String value = event.getField(req.groupBy);
            Usage usage = byValue.computeIfAbsent(value == null ? "" : value, v -> new Usage());
            usage.value = value == null ? "" : value;
            long bytes = event.getText().getBytes(StandardCharsets.UTF_8).length;
            usage.events++;
            usage.bytes += bytes;
            report.events++;
            report.bytes += bytes;
        }
        report.usage.addAll(byValue.values());
        report.usage.sort(Comparator.comparingLong((Usage u) -> -u.bytes));
        return report;
    }
}
