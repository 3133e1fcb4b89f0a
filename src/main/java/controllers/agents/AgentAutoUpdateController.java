/*
 * Exposes HTTP endpoints that switch on agent auto-update and report whether it is enabled,
 * passing the work to the shared AgentsPackagesProvider. Both endpoints declare an EDIT
 * restriction on AGENTS, on top of the class-level VIEW restriction.
 */
package controllers.agents;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.agent.AgentsAutoUpdateRequest;
import com.vmware.loginsight.api.providers.agent.AgentsPackagesProvider;
import com.vmware.loginsight.rbac.Capability;

import controllers.APIController;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@LifeCycle.Internal
@BodyParser.Of(BodyParser.Raw.class)
@Authentication.Restriction(permission = "AGENTS", access = Capability.Access.VIEW)
public class AgentAutoUpdateController extends APIController {
    /**
     * A single provider instance is held statically and shared by all requests to this controller.
     */
    private static final AgentsPackagesProvider provider = AgentsPackagesProvider.getInstance();

    @Authentication.Restriction(permission = "AGENTS", access = Capability.Access.EDIT)
    public Result enableAutoUpdate(Http.Request request) throws ApiProvidersException {
        // The raw body is parsed into the update request before the provider is called, so a body
        // that fails to parse never reaches the provider.
        AgentsAutoUpdateRequest agentsAutoUpdateRequest = parseBody(request, AgentsAutoUpdateRequest.class);
        provider.enableAutoUpdate(agentsAutoUpdateRequest);
        return ok();
    }

    @Authentication.Restriction(permission = "AGENTS", access = Capability.Access.EDIT)
    public Result isAutoUpdateEnabled() throws ApiProvidersException {
        // The provider's answer is returned as the 200 response body.
        return ok(provider.isAutoUpdateEnabled());
    }

}
