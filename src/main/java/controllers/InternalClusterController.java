/*
 * Runs internal cluster actions named in the request body: the body is parsed into an
 * InternalClusterRequest, validated, mapped to a supported action and dispatched to the shared
 * InternalClusterProvider. The class needs CLUSTER view access, and the action endpoint itself
 * needs edit access. A request that fails validation or names no handled action ends in a 400
 * field error.
 */
package controllers;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.api.providers.internal.InternalClusterProvider;
import com.vmware.loginsight.api.providers.internal.InternalClusterRequest;
import com.vmware.loginsight.rbac.Capability;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@BodyParser.Of(value = BodyParser.Raw.class)
@LifeCycle.Internal
@Authentication.Restriction(permission = "CLUSTER", access = Capability.Access.VIEW)
public class InternalClusterController extends APIController {

    public static final InternalClusterProvider provider = InternalClusterProvider.getInstance();

    @Authentication.Restriction(permission = "CLUSTER", access = Capability.Access.EDIT)
    public Result action(Http.Request request) throws ApiProvidersException {
        final InternalClusterRequest internalClusterRequest = parseBody(request, InternalClusterRequest.class);

        // Validation comes before the action name is looked up, so an invalid request never
        // reaches the provider.
        ValidationErrors vErrors = internalClusterRequest.getValidationErrors();
        if (!vErrors.hasErrors()) {
            final InternalClusterRequest.SupportedActions action = InternalClusterRequest.SupportedActions.getTypeByName(internalClusterRequest.getAction());
            // Only CHECK_NODE and RESTART return here; any other action falls out of the switch to
            // the 400 below, which carries whatever errors vErrors holds.
            switch (action) {
                case CHECK_NODE:
                    return ok(provider.checkNode(internalClusterRequest));
                case RESTART:
                    // A restart answers with an empty 200 rather than a provider result.
                    provider.doRestart(internalClusterRequest);
                    return ok();
            }
        }

        throw new ApiProvidersException(
                ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                ErrorBody.ErrorCode.FIELD_ERROR,
                vErrors.getErrors(),
                "Incorrect request parameters."
        );
    }
}
