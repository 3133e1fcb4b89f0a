// Stand-in for the product's alert database (Cassandra): keeps the user alerts and their history
// records in memory for the life of the process. Every method is safe to call from any thread;
// what it returns is the stored object itself, so a caller that changes one calls save() after.
package com.vmware.loginsight.alerts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

public class AlertStore {
    private static final AlertStore instance = new AlertStore();

    private final Map<UUID, Alert> alerts = new ConcurrentHashMap<>();
    private final Map<UUID, NavigableMap<Long, AlertHistoryRecord>> history = new ConcurrentHashMap<>();

    public static AlertStore getInstance() {
        return instance;
    }

    /** Every alert, of every owner, by name. */
    public List<Alert> getAllAlerts() {
        return sorted(alerts.values());
    }

    /** The alerts of one owner (a user id), by name. */
    public List<Alert> getAlerts(UUID ownerId) {
        return sorted(alerts.values().stream().filter(a -> ownerId.equals(a.ownerId)).collect(Collectors.toList()));
    }

    /** The alerts that notify the webhook configuration with that id, by name. */
    public List<Alert> getAlertsUsingWebhook(UUID webhookId) {
        return sorted(alerts.values().stream().filter(a -> a.webhookIds.contains(webhookId)).collect(Collectors.toList()));
    }

    /** The alert, or null. */
    public Alert getAlert(UUID id) {
        return alerts.get(id);
    }

    /** Adds or replaces the alert under its id (a new id is given to one that has none). */
    public Alert save(Alert alert) {
        if (alert.id == null) {
            alert.id = UUID.randomUUID();
        }
        alerts.put(alert.id, alert);
        return alert;
    }

    /** Removes the alert and its history; false when there was none. */
    public boolean delete(UUID id) {
        history.remove(id);
        return alerts.remove(id) != null;
    }

    /** Up to limit records of the alert fired at or before fromTimestamp, newest first. */
    public List<AlertHistoryRecord> getHistory(UUID alertId, int limit, long fromTimestamp) {
        NavigableMap<Long, AlertHistoryRecord> records = history.get(alertId);
        List<AlertHistoryRecord> result = new ArrayList<>();
        if (records != null) {
            for (AlertHistoryRecord record : records.headMap(fromTimestamp, true).descendingMap().values()) {
                if (result.size() >= limit) {
                    break;
                }
                result.add(record);
            }
        }
        return result;
    }

    /** The record of the alert fired at that time, or null. */
    public AlertHistoryRecord getHistoryRecord(UUID alertId, long timestamp) {
        NavigableMap<Long, AlertHistoryRecord> records = history.get(alertId);
        return records == null ? null : records.get(timestamp);
    }

    /** Adds or replaces the record of the alert fired at that time. */
    public void saveHistoryRecord(UUID alertId, long timestamp, AlertHistoryRecord record) {
        record.timestamp = timestamp;
        history.computeIfAbsent(alertId, id -> new ConcurrentSkipListMap<>()).put(timestamp, record);
    }

    /** Removes the record; false when there was none. */
    public boolean deleteHistoryRecord(UUID alertId, long timestamp) {
        NavigableMap<Long, AlertHistoryRecord> records = history.get(alertId);
        return records != null && records.remove(timestamp) != null;
    }

    private static List<Alert> sorted(java.util.Collection<Alert> list) {
        List<Alert> result = new ArrayList<>(list);
        result.sort(Comparator.comparing((Alert a) -> String.valueOf(a.name)).thenComparing(a -> a.id));
        return result;
    }
}
