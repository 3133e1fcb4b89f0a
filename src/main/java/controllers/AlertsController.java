/*
 * Serves the deprecated alerts API, passing each call to the shared alerts provider singleton and
 * returning its result as JSON. The class-level restriction grants ALERTS VIEW by default; methods
 * that change alerts, webhooks or history records override it with EDIT, and listing all alerts
 * needs VROPS_INTEGRATION VIEW instead. Path ids arrive as strings and go through UUID.fromString,
 * which throws IllegalArgumentException on a malformed id before the provider is reached. Bodies
 * are parsed through the base controller, so bad JSON fails as a bad request.
 */
package controllers;

import com.vmware.loginsight.alerts.AlertHistoryRecord;
import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.alerts.AlertApiProxy;
import com.vmware.loginsight.api.providers.alerts.AlertsProvider;
import com.vmware.loginsight.api.providers.alerts.AlertsRequest;
import com.vmware.loginsight.rbac.Capability;

import java.util.UUID;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@BodyParser.Of(BodyParser.Raw.class)
@LifeCycle.Deprecated
@Authentication.Restriction(permission = "ALERTS", access = Capability.Access.VIEW)
public class AlertsController extends APIController {
    
    /**
     * Fetched once when the class loads and shared by all requests.
     */
    private static final AlertsProvider alertsProvider = AlertsProvider.getInstance();
    
    /**
     * Required system capabilities: "ALERTS" with VIEW access.
     */
    public Result getAlerts(Http.Request request) throws ApiProvidersException {
        // With no method-level restriction, this relies on the class default of ALERTS VIEW; the
        // authenticated user is passed to the provider.
        return ok(alertsProvider.getAlerts(getUser(request)));
    }
    
    /**
     * Required system capabilities: "ALERTS" with EDIT access.
     */
    @Authentication.Restriction(permission = "ALERTS", access = Capability.Access.EDIT)
    public Result createAlert(Http.Request request) throws ApiProvidersException {
        AlertsRequest req = parseBody(request, AlertsRequest.class);
        // Answers 201 with the created alert wrapped in AlertApiProxy, which the shared mapper
        // serializes by its fields.
        return created(new AlertApiProxy(alertsProvider.createAlert(req, getUser(request))));
    }
    
    /**
     * Required system capabilities: "ALERTS" with VIEW access.
     */
    @Authentication.Restriction(permission = "ALERTS", access = Capability.Access.VIEW)
    public Result getAlertWebhooks(String alertId) throws ApiProvidersException {
        return ok(alertsProvider.getAlertWebhooks(UUID.fromString(alertId)));
    }
    
    /**
     * Required system capabilities: "ALERTS" with EDIT access.
     */
    @Authentication.Restriction(permission = "ALERTS", access = Capability.Access.EDIT)
    public Result addWebhookToAlert(Http.Request request, String alertId, String webhookId) throws ApiProvidersException {
        // Both ids must parse as UUIDs; success returns only a bodyless 200.
        alertsProvider.addWebhookToAlert(UUID.fromString(alertId), UUID.fromString(webhookId));
        return ok();
    }
    
    /**
     * Required system capabilities: "ALERTS" with VIEW access.
     */
    @Authentication.Restriction(permission = "ALERTS", access = Capability.Access.VIEW)
    public Result getAlertHistoryRecords(Http.Request request, String alertUuid, int limit, long fromTimestamp) throws ApiProvidersException {
        // limit and fromTimestamp are passed to the provider as given, with no range check here.
        return ok(alertsProvider.getAlertHistoryRecords(UUID.fromString(alertUuid), limit, fromTimestamp));
    }
    
    /**
     * Required system capabilities: "ALERTS" with VIEW access.
     */
    public Result getAlertHistoryRecord(Http.Request request, String alertUuid, long recordTimestamp) throws ApiProvidersException {
        // Like getAlerts, this relies on the class default of ALERTS VIEW.
        return ok(alertsProvider.getAlertHistoryRecord(UUID.fromString(alertUuid), recordTimestamp));
    }
    
    /**
     * Required system capabilities: "ALERTS" with EDIT access.
     */
    @Authentication.Restriction(permission = "ALERTS", access = Capability.Access.EDIT)
    public Result deleteAlertHistoryRecord(Http.Request request, String alertUuid, long recordTimestamp) throws ApiProvidersException {
        alertsProvider.deleteAlertHistoryRecord(UUID.fromString(alertUuid), recordTimestamp);
        return ok();
    }
    
    /**
     * Required system capabilities: "ALERTS" with EDIT access.
     */
    @Authentication.Restriction(permission = "ALERTS", access = Capability.Access.EDIT)
    public Result updateAlertHistoryRecord(Http.Request request, String alertUuid, long recordTimestamp) throws ApiProvidersException {
        // The body is parsed before the id, so a bad body is reported as a bad request even when
        // the id is also malformed.
        AlertHistoryRecord record = parseBody(request, AlertHistoryRecord.class);
        alertsProvider.updateAlertHistoryRecord(UUID.fromString(alertUuid), recordTimestamp, record);
        return ok();
    }
    
    /**
     * Required system capabilities: "ALERTS" with EDIT access.
     */
    @Authentication.Restriction(permission = "ALERTS", access = Capability.Access.EDIT)
    public Result deleteAlert(Http.Request request, String alertUuid) throws ApiProvidersException {
        // The user goes to the provider along with the id.
        alertsProvider.deleteAlert(getUser(request), UUID.fromString(alertUuid));
        return ok();
    }
    
    /**
     * Required system capabilities: "ALERTS" with VIEW access.
     */
    @Authentication.Restriction(permission = "ALERTS", access = Capability.Access.VIEW)
    public Result getAlert(Http.Request request, String alertUuid) throws ApiProvidersException {
        return ok(alertsProvider.getAlert(UUID.fromString(alertUuid)));
    }
    
    /**
     * Required system capabilities: "VROPS_INTEGRATION" with VIEW access.
     */
    @Authentication.Restriction(permission = "VROPS_INTEGRATION", access = Capability.Access.VIEW)
    public Result getAllAlerts(Http.Request request) throws ApiProvidersException {
        // No user is passed to the provider here, unlike getAlerts.
        return ok(alertsProvider.getAllAlerts());
    }
    
}
