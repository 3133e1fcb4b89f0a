package com.vmware.loginsight.api.v2.providers.alerts;

/**
 * The v2 alert body; it has the same fields as the v1 one.
 */
public class AlertsRequest extends com.vmware.loginsight.api.providers.alerts.AlertsRequest {
}
