package com.vmware.loginsight.api.v2.providers.alerts;

import com.vmware.loginsight.alerts.Alert;
import com.vmware.loginsight.api.providers.alerts.AlertApiProxy;

/**
 * The v2 representation of an alert; it shows the same fields as the v1 one.
 */
public class AlertsResponse extends AlertApiProxy {
    public AlertsResponse(Alert alert) {
        super(alert);
    }
}
