/*
 * Serves the alert REST actions. Each action turns path strings into UUIDs and request bodies into
 * request objects, calls the shared AlertsProvider singleton, usually with the calling user, and
 * wraps the provider's return value in an HTTP result. Actions restricted to ALERTS VIEW only read
 * alerts and their history records, while those needing EDIT create, change, delete, subscribe or
 * test. loadVropsObjects is the one action with its own logic: it reads the vROps integration
 * config first and refuses the call, without reaching the provider, when that integration is
 * absent or disabled.
 */
package controllers.v2;

import com.vmware.loginsight.alerts.AlertHistoryRecord;
import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.v2.providers.alerts.AlertBatchUpdateRequest;
import com.vmware.loginsight.api.v2.providers.alerts.AlertsProvider;
import com.vmware.loginsight.api.v2.providers.alerts.AlertsRequest;
import com.vmware.loginsight.api.v2.providers.alerts.AlertsResponse;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.VropsConfig;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.Capability;

import controllers.APIController;

import java.util.UUID;

import org.apache.logging.log4j.Logger;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@BodyParser.Of(BodyParser.Raw.class)
@LifeCycle.TechPreview
public  class AlertsController extends APIController {
    /**
     * Used only by loadVropsObjects to record why a vROps object lookup was refused or failed.
     */
    private static final Logger logger = CustomLogger.getLogger(AlertsController.class);
    /**
     * Fetched once when the class loads and shared by every action and every request.
     */
    private static final AlertsProvider alertsProvider = AlertsProvider.getInstance();
    @Authentication.Restriction(permission = "ALERTS", access = Capability.Access.VIEW)
    public Result getAlerts(Http.Request request) throws ApiProvidersException {
        return ok(alertsProvider.getAlerts(getUser(request)));
    }

    @Authentication.Restriction(permission = "ALERTS", access = Capability.Access.VIEW)
    public Result getAlert(Http.Request request, String alertUuid) throws ApiProvidersException {
        // UUID.fromString throws IllegalArgumentException for a malformed id, so a bad path value
        // fails here before the provider is reached; the same holds for every action taking
        // alertUuid.
        return ok(alertsProvider.getAlert(getUser(request), UUID.fromString(alertUuid)));
    }

    @Authentication.Restriction(permission = "ALERTS", access = Capability.Access.EDIT)
    public Result createAlert(Http.Request request) throws ApiProvidersException {
        AlertsRequest req = parseBody(request, AlertsRequest.class);
        // Answers 201 Created and wraps the provider's result in an AlertsResponse, whereas update
        // and the read actions return the provider's value directly.
        return created(new AlertsResponse(alertsProvider.createAlert(req,
                getUser(request))));
    }

    @Authentication.Restriction(permission = "ALERTS", access = Capability.Access.EDIT)
    public Result deleteAlert(Http.Request request, String alertUuid) throws ApiProvidersException {
        // An empty 200 means the delete went through; any failure arrives as an
        // ApiProvidersException from the provider instead.
        alertsProvider.deleteAlert(getUser(request), UUID.fromString(alertUuid));
        return ok();
    }

    @Authentication.Restriction(permission = "ALERTS", access = Capability.Access.EDIT)
    public Result batchSubscribe(Http.Request request) throws ApiProvidersException {
        AlertBatchUpdateRequest req = parseBody(request, AlertBatchUpdateRequest.class);
        // The whole batch body goes to the provider in one call and its result becomes the 200
        // body.
        return ok(alertsProvider.batchSubscribe(req, getUser(request)));
    }

    @Authentication.Restriction(permission = "ALERTS", access = Capability.Access.EDIT)
    public Result updateAlert(Http.Request request, String alertUuid) throws ApiProvidersException {
        AlertsRequest req = parseBody(request, AlertsRequest.class);
        return ok(alertsProvider.updateAlert(UUID.fromString(alertUuid), req,
                getUser(request)));
    }

    @Authentication.Restriction(permission = "ALERTS", access = Capability.Access.EDIT)
    public Result sendTestAlert(Http.Request request) throws ApiProvidersException {
        AlertsRequest req = parseBody(request, AlertsRequest.class);
        // No alert id is taken, so the alert under test is described entirely by the parsed body,
        // the same request type used for create.
        return ok(alertsProvider.testAlert(req, getUser(request)));
    }

    @Authentication.Restriction(permission = "ALERTS", access = Capability.Access.VIEW)
    public Result getAlertHistoryRecords(Http.Request request, String alertUuid, int limit, long fromTimestamp) throws ApiProvidersException {
        // limit and fromTimestamp come straight from the route and pass through unchanged, with no
        // bounds check here.
        return ok(alertsProvider.getAlertHistoryRecords(UUID.fromString(alertUuid), limit, fromTimestamp));
    }

    @LifeCycle.Internal
    @Authentication.Restriction(permission = "ALERTS", access = Capability.Access.VIEW)
    public Result getAlertHistoryRecord(Http.Request request, String alertUuid, long recordTimestamp) throws ApiProvidersException {
        // A single history record is addressed by its alert's UUID together with its timestamp.
        return ok(alertsProvider.getAlertHistoryRecord(UUID.fromString(alertUuid), recordTimestamp));
    }

    @LifeCycle.Internal
    @Authentication.Restriction(permission = "ALERTS", access = Capability.Access.EDIT)
    public Result deleteAlertHistoryRecord(Http.Request request, String alertUuid, long recordTimestamp) throws ApiProvidersException {
        alertsProvider.deleteAlertHistoryRecord(UUID.fromString(alertUuid), recordTimestamp);
        return ok();
    }

    @LifeCycle.Internal
    @Authentication.Restriction(permission = "ALERTS", access = Capability.Access.EDIT)
    public Result updateAlertHistoryRecord(Http.Request request, String alertUuid, long recordTimestamp) throws ApiProvidersException {
        // The body is read as a complete AlertHistoryRecord and handed over with the alert UUID
        // and timestamp that pick the record to change.
        AlertHistoryRecord record = parseBody(request, AlertHistoryRecord.class);
        alertsProvider.updateAlertHistoryRecord(UUID.fromString(alertUuid), recordTimestamp, record);
        return ok();
    }

    @LifeCycle.Internal
    @Authentication.Restriction(permission = "ALERTS", access = Capability.Access.VIEW)
    public Result loadVropsObjects(Http.Request request, String nameFilter, boolean activeOnly, Integer pageSize, Integer pageNumber) throws ApiProvidersException {
        // Declared outside the try so the config read inside it is still in scope for the provider
        // call at the end.
        VropsConfig vRopsConfig = null;
        try {
            vRopsConfig = APIConfigManager.getInstance().getVRopsConfig();
            // A null config and a disabled one are treated alike: a warning is logged and the
            // unprocessable-entity status is returned with a plain message.
            if (vRopsConfig == null || !vRopsConfig.getEnabled()) {
                logger.warn("Failed to load vROps object list, vROps integration isn't configured");
                return status(ApiProvidersException.HttpResponseCode.UNPROCESSABLE_ENTITY.getStatusCode(),
                    "Failed to load vROps object list, vROps integration isn't configured");
            }
        } catch (MissingConfigurationException e) {
            // A missing configuration is logged with its cause and rethrown as an internal-error
            // ApiProvidersException; the client sees only the generic message.
            logger.error("Failed to load vROps object list", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                "Failed to load vROps object list");
        }
       // Reached only with an enabled config. pageSize and pageNumber are boxed Integers, so they
       // may be null when the route leaves them out.
       return ok(alertsProvider.loadVropsObjects(nameFilter, activeOnly, pageSize, pageNumber, vRopsConfig));
    }
}
