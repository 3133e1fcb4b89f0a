/*
 * A read-only snapshot of an Alert's fields, built by AlertsProvider for the alerts its list and
 * get calls return and for the webhook lookup.
 */
package com.vmware.loginsight.api.providers.alerts;

import com.vmware.loginsight.alerts.Alert;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A stored alert as the API shows it: a copy, so serializing it never races with a change to the
 * stored one.
 */
public class AlertApiProxy {
    private final UUID id;
    private final UUID ownerId;
    private final String ownerName;
    private final String name;
    private final String info;
    private final String query;
    private final boolean enabled;
    private final long searchPeriod;
    private final long searchInterval;
    private final String hitOperator;
    private final long hitCount;
    private final List<String> emails;
    private final List<UUID> webhookIds;

    public AlertApiProxy(Alert alert) {
        id = alert.id;
        ownerId = alert.ownerId;
        ownerName = alert.ownerName;
        name = alert.name;
        info = alert.info;
        query = alert.query;
        enabled = alert.enabled;
        searchPeriod = alert.searchPeriod;
        searchInterval = alert.searchInterval;
        hitOperator = alert.hitOperator;
        hitCount = alert.hitCount;
        // The two lists are copied and the other fields are immutable values, so later edits to
        // the stored alert do not change this snapshot; webhookIds keeps the order the alert's
        // collection iterates in.
        emails = new ArrayList<>(alert.emails);
        webhookIds = new ArrayList<>(alert.webhookIds);
    }
}
