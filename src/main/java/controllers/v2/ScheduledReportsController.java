/*
 * Serves scheduled report configurations over REST. Each action parses the body or path values,
 * calls the ScheduledReportsProvider singleton with the calling user, and turns the outcome into
 * an HTTP result. Reads need SCHEDULED_REPORTS VIEW and every change needs EDIT. The test and
 * batch actions return a 200 with a fixed success message when their per-item result list is
 * empty. Otherwise they send a multi-status response carrying those items.
 */
package controllers.v2;

import com.vmware.loginsight.aaa.vidm.commons.ResponseCode;
import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.BatchConfigResponse;
import com.vmware.loginsight.api.providers.SuccessBody;
import com.vmware.loginsight.api.v2.providers.scheduledreports.ScheduledReportBatchUpdateRequest;
import com.vmware.loginsight.api.v2.providers.scheduledreports.ScheduledReportRequest;
import com.vmware.loginsight.api.v2.providers.scheduledreports.ScheduledReportsProvider;
import com.vmware.loginsight.notifications.NotificationResponse;
import com.vmware.loginsight.rbac.Capability;

import controllers.APIController;

import java.util.List;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@BodyParser.Of(BodyParser.Raw.class)
@LifeCycle.TechPreview
public class ScheduledReportsController extends APIController {
    /**
     * Fetched once when the class loads and shared by every request.
     */
    private static final ScheduledReportsProvider scheduledReportsProvider = ScheduledReportsProvider.getInstance();

    @Authentication.Restriction(permission = "SCHEDULED_REPORTS", access = Capability.Access.VIEW)
    public Result getScheduledReports(Http.Request request, boolean showDetails) throws ApiProvidersException {
        // showDetails passes through unchanged; how much each report carries is decided by the
        // provider.
        return ok(scheduledReportsProvider.getScheduledReports(showDetails, getUser(request)));
    }

    @Authentication.Restriction(permission = "SCHEDULED_REPORTS", access = Capability.Access.VIEW)
    public Result getSpecificScheduledReport(Http.Request request, String uuid, boolean showDetails) throws ApiProvidersException {
        // The uuid stays a string and is not parsed here, so the provider judges malformed values.
        return ok(scheduledReportsProvider.getSpecificScheduledReport(uuid, showDetails, getUser(request)));
    }

    @Authentication.Restriction(permission = "SCHEDULED_REPORTS", access = Capability.Access.EDIT)
    public Result deleteScheduledReport(Http.Request request, String uuid) throws ApiProvidersException {
        scheduledReportsProvider.deleteScheduledReport(getUser(request), uuid);
        // The body is a fixed message; errors surface as exceptions from the provider before this
        // line.
        return ok(new SuccessBody("Successfully deleted scheduled report configuration."));
    }

    @Authentication.Restriction(permission = "SCHEDULED_REPORTS", access = Capability.Access.EDIT)
    public Result createScheduledReport(Http.Request request) throws ApiProvidersException {
        ScheduledReportRequest req = parseBody(request, ScheduledReportRequest.class);
        // Answers 201 Created with whatever the provider returns for the new configuration.
        return created(scheduledReportsProvider.createScheduledReport(req, getUser(request)));
    }

    @Authentication.Restriction(permission = "SCHEDULED_REPORTS", access = Capability.Access.EDIT)
    public Result testScheduledReport(Http.Request request) throws ApiProvidersException {
        ScheduledReportRequest req = parseBody(request, ScheduledReportRequest.class);
        List<NotificationResponse> responses = scheduledReportsProvider.testScheduledReport(req, getUser(request));
        // An empty list counts as success. For example, two NotificationResponse entries produce a
        // multi-status reply whose body is those two entries.
        if (responses.isEmpty()) {
            return ok(new SuccessBody("Test Successful."));
        } else {
            return status(ResponseCode.MULTI_STATUS.getValue(),responses);
        }
    }

    @Authentication.Restriction(permission = "SCHEDULED_REPORTS", access = Capability.Access.EDIT)
    public Result editScheduledReport(Http.Request request, String uuid) throws ApiProvidersException {
        ScheduledReportRequest req = parseBody(request, ScheduledReportRequest.class);
        // The path uuid selects the configuration and the parsed body supplies its new content.
        return ok(scheduledReportsProvider.editScheduledReport(uuid, req, getUser(request)));
    }

    @Authentication.Restriction(permission = "SCHEDULED_REPORTS", access = Capability.Access.EDIT)
    public Result batchSubscribe(Http.Request request) throws ApiProvidersException {
        ScheduledReportBatchUpdateRequest req = parseBody(request, ScheduledReportBatchUpdateRequest.class);
        BatchConfigResponse batchConfigResponse = scheduledReportsProvider.batchSubscribe(req, getUser(request));
        // Same split as the test action, keyed on the batch response's multistatus list. When it
        // is not empty, the whole BatchConfigResponse is sent so the caller sees the
        // per-configuration outcomes.
        if (batchConfigResponse.getMultistatus().isEmpty()){
            return ok(new SuccessBody("Successfully updated scheduled report configurations."));
        } else {
            return status(ResponseCode.MULTI_STATUS.getValue(), batchConfigResponse);
        }
    }

}
