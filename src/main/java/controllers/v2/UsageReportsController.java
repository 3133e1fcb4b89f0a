/*
 * Returns usage figures for the calling user, built by the UsageReportsProvider singleton from the
 * request's query-string parameters; only SYSTEM_MONITOR VIEW is needed.
 */
package controllers.v2;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.v2.providers.usage_reports.UsageReportsProvider;
import com.vmware.loginsight.api.v2.providers.usage_reports.UsageReportsRequest;
import com.vmware.loginsight.rbac.Capability;

import controllers.APIController;
import controllers.InMemoryRawParser;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@BodyParser.Of(InMemoryRawParser.class)
@LifeCycle.TechPreview
@Authentication.Restriction(permission = "SYSTEM_MONITOR", access = Capability.Access.VIEW)
public class UsageReportsController extends APIController {
    private static final UsageReportsProvider usageReportsProvider = UsageReportsProvider.getInstance();

    public Result getUsage(Http.Request request) throws ApiProvidersException {
        // The whole query-string map is converted by UsageReportsRequest.fromQueryString, and the
        // request body is not read.
        return ok(usageReportsProvider.getUsage(getUser(request),
                UsageReportsRequest.fromQueryString(request.queryString())));
    }

}
