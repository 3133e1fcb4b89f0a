// Stand-in for the product's outside alerting library: one user alert, a saved search that is run
// every searchInterval over the last searchPeriod and notifies its e-mail addresses and webhooks
// when the number of hits compares to hitCount by hitOperator.
package com.vmware.loginsight.alerts;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Alert {
    public UUID id;
    public UUID ownerId;
    public String ownerName;
    public String name;
    public String info;
    public String query;
    public boolean enabled = true;
    /** Milliseconds of events each run looks back over. */
    public long searchPeriod = 300000;
    /** Milliseconds between two runs. */
    public long searchInterval = 300000;
    /** GREATER_THAN, LESS_THAN or EQUAL. */
    public String hitOperator = "GREATER_THAN";
    public long hitCount;
    public List<String> emails = new ArrayList<>();
    /** The ids of the webhook configurations notified; see AlertStore.getAlertsUsingWebhook. */
    public Set<UUID> webhookIds = new LinkedHashSet<>();
}
