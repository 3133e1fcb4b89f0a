/*
 * Lets callers list, read and change system alerts through the SystemAlertsProvider singleton,
 * whose calls here take no user argument. Every action needs the GENERAL_CONFIG permission. The
 * class annotation sets VIEW, each method repeats the restriction, and the two changing actions
 * raise it to EDIT.
 */
package controllers.v2;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.systemalerts.SystemAlertsProvider;
import com.vmware.loginsight.api.v2.providers.alerts.AlertBatchUpdateRequest;
import com.vmware.loginsight.notifications.SystemAlertStatusRequest;
import com.vmware.loginsight.rbac.Capability;

import controllers.APIController;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@BodyParser.Of(BodyParser.Raw.class)
@LifeCycle.Supported
@Authentication.Restriction(permission = "GENERAL_CONFIG", access = Capability.Access.VIEW)
public class SystemAlertsController extends APIController {
    private static final SystemAlertsProvider alertsProvider = SystemAlertsProvider.getInstance();

    @Authentication.Restriction(permission = "GENERAL_CONFIG", access = Capability.Access.VIEW)
    public Result getSystemAlerts() throws ApiProvidersException {
        return ok(alertsProvider.getSystemAlerts());
    }

    @Authentication.Restriction(permission = "GENERAL_CONFIG", access = Capability.Access.VIEW)
    public Result getSpecificSystemAlert(Http.Request request, String alertid) throws ApiProvidersException {
        // The alert id is passed as a raw string with no parsing here.
        return ok(alertsProvider.getSpecificSystemAlert(alertid));
    }

    @Authentication.Restriction(permission = "GENERAL_CONFIG", access = Capability.Access.EDIT)
    public Result editSystemAlert(Http.Request request, String alertid) throws ApiProvidersException {
        SystemAlertStatusRequest record = parseBody(request, SystemAlertStatusRequest.class);
        // The parsed status request is applied to the alert named in the path, and the provider's
        // result becomes the 200 body.
        return ok(alertsProvider.editSystemAlert(alertid, record));
    }

    @Authentication.Restriction(permission = "GENERAL_CONFIG", access = Capability.Access.EDIT)
    public Result batchUpdate(Http.Request request) throws ApiProvidersException {
        AlertBatchUpdateRequest req = parseBody(request, AlertBatchUpdateRequest.class);
        // Reuses the AlertBatchUpdateRequest body type from the user-defined alerts API.
        return ok(alertsProvider.batchUpdate(req));
    }
}
