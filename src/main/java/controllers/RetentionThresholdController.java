/*
 * Reads and writes the retention threshold settings through the shared RetentionThresholdProvider.
 * GET returns the provider's configuration as is. PUT parses a RetentionThresholdRequest, stores
 * it and answers with an empty success, which needs GENERAL_CONFIG EDIT rather than the
 * class-level VIEW.
 */
package controllers;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.notification.config.RetentionThresholdProvider;
import com.vmware.loginsight.api.providers.notification.config.RetentionThresholdRequest;
import com.vmware.loginsight.rbac.Capability;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@BodyParser.Of(BodyParser.Raw.class)
@LifeCycle.Supported
@Authentication.Restriction(permission = "GENERAL_CONFIG", access = Capability.Access.VIEW)
public class RetentionThresholdController extends APIController {

    /**
     * Fetched once when the class loads and used for every request.
     */
    private static final RetentionThresholdProvider retentionThresholdProvider = RetentionThresholdProvider.getInstance();

    /**
     * GET configuration
     */
    public Result getConfig() throws ApiProvidersException {
        return ok(retentionThresholdProvider.getConfiguration());
    }

    /**
     * PUT configuration
     */
    @Authentication.Restriction(permission = "GENERAL_CONFIG", access = Capability.Access.EDIT)
    public Result updateConfig(Http.Request request) throws ApiProvidersException {
        RetentionThresholdRequest req = parseBody(request, RetentionThresholdRequest.class);
        // If the provider throws, the exception propagates and the empty success below is not
        // sent.
        retentionThresholdProvider.setConfiguration(req);

        return ok();
    }

}
