package com.vmware.loginsight.api.providers.alerts;

import java.util.List;
import java.util.UUID;

/**
 * An alert definition as a client sends it. On an update a field left out keeps its value, so
 * every field is nullable.
 */
public class AlertsRequest {
    public String name;
    public String info;
    public String query;
    public Boolean enabled;
    public Long searchPeriod;
    public Long searchInterval;
    public String hitOperator;
    public Long hitCount;
    public List<String> emails;
    public List<UUID> webhookIds;
}
