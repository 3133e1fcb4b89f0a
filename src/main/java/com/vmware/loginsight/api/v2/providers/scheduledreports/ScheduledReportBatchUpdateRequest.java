package com.vmware.loginsight.api.v2.providers.scheduledreports;

import java.util.List;

/**
 * Turns the caller's scheduled reports named by their ids on or off at once.
 */
public class ScheduledReportBatchUpdateRequest {
    public List<String> ids;
    public Boolean enabled;
}
