/*
 * Lists agents and agent groups, searches agents, and adds, upserts or deletes agent groups. Every
 * call delegates to the shared AgentsConfigurationProvider. Reads need VIEW on AGENTS at class
 * level, and group changes declare EDIT.
 */
package controllers.agents;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.agent.AgentsConfigurationProvider;
import com.vmware.loginsight.api.providers.agent.AgentsGroupRequest;
import com.vmware.loginsight.api.providers.agent.AgentsRequest;
import com.vmware.loginsight.rbac.Capability;

import controllers.APIController;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@LifeCycle.TechPreview
@BodyParser.Of(BodyParser.Raw.class)
@Authentication.Restriction(permission = "AGENTS", access = Capability.Access.VIEW)
public class AgentsController extends APIController {

    /**
     * A single provider instance is held statically and shared by all requests.
     */
    private static final AgentsConfigurationProvider provider = AgentsConfigurationProvider.getInstance();

    public Result getAgentsList() throws ApiProvidersException {
        return ok(provider.getAgentsList());
    }

    public Result getAgentGroups() throws ApiProvidersException {
        return ok(provider.getAgentsGroups());
    }

    public Result searchAgents(Http.Request request) throws ApiProvidersException {
        // Search bodies are read with parseDefaultBody, while the group writes below use
        // parseBody.
        AgentsRequest agentsRequest = parseDefaultBody(request, AgentsRequest.class);
        return ok(provider.searchAgents(agentsRequest));
    }

    @Authentication.Restriction(permission = "AGENTS", access = Capability.Access.EDIT)
    public Result addAgentsGroup(Http.Request request) throws ApiProvidersException {
        AgentsGroupRequest agentsGroupRequest = parseBody(request, AgentsGroupRequest.class);
        provider.addAgentsGroup(agentsGroupRequest);
        // A successful add answers 201 Created with no body.
        return created();
    }

    @Authentication.Restriction(permission = "AGENTS", access = Capability.Access.EDIT)
    public Result upsertAgentsGroup(Http.Request request, String groupName) throws ApiProvidersException {
        AgentsGroupRequest agentsGroupRequest = parseBody(request, AgentsGroupRequest.class);
        // The group name from the URL path overwrites any name in the body, so the path decides
        // which group is written.
        agentsGroupRequest.setName(groupName);
        // The provider returns true when the upsert made a new group, giving 201, and false when
        // it updated an existing one, giving 200.
        boolean created = provider.upsertAgentsGroup(agentsGroupRequest);

        if (created) {
            return created();
        }
        return ok();
    }

    @Authentication.Restriction(permission = "AGENTS", access = Capability.Access.EDIT)
    public Result deleteAgentsGroup(String groupName, String cpNameSpace) throws ApiProvidersException {
        // A group is identified by its name together with the cpNameSpace value.
        provider.deleteAgentsGroup(groupName, cpNameSpace);
        return ok();
    }
}
