package com.vmware.loginsight.api.v2.providers.scheduledreports;

import java.util.List;
import java.util.UUID;

/**
 * A scheduled report as a client sends it: the query whose results it carries over the last
 * searchPeriod, when it runs (frequency DAILY, WEEKLY on dayOfWeek 1-7 from Monday, or MONTHLY on
 * dayOfMonth 1-28, at hour:minute) and whom it goes to. On an edit a field left out keeps its value.
 */
public class ScheduledReportRequest {
    public String name;
    public String description;
    public String query;
    public Long searchPeriod;
    public String frequency;
    public Integer hour;
    public Integer minute;
    public Integer dayOfWeek;
    public Integer dayOfMonth;
    public Boolean enabled;
    public List<String> emails;
    public List<UUID> webhookIds;
}
