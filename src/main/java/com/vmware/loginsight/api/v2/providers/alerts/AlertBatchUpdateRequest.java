package com.vmware.loginsight.api.v2.providers.alerts;

import java.util.List;

/**
 * Turns a list of alerts on or off at once: user alerts (batch subscribe) or system alerts (batch
 * update), named by their ids.
 */
public class AlertBatchUpdateRequest {
    public List<String> ids;
    public Boolean enabled;
}
