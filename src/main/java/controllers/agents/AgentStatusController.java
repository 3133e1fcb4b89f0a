/*
 * Lets an agent report its status and read it back through AgentManager. When a status report also
 * describes the agent's installed package, the reply is extended with the newer version that is
 * available. It extends the plain Play Controller, and agent-manager exceptions are mapped to
 * ApiProvidersException with AGENT_ERROR codes.
 */
package controllers.agents;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.agents.AgentManager;
import com.vmware.loginsight.agents.BadRequestException;
import com.vmware.loginsight.agents.TooManyAgentsException;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.agent.AgentInfo;
import com.vmware.loginsight.api.providers.agent.AgentsPackagesProvider;
import com.vmware.loginsight.api.providers.agent.AgentsUpdateRequest;

import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;

@LifeCycle.Internal
public class AgentStatusController extends Controller {
    /**
     * Key added to the status reply holding the version an agent can update to.
     */
    protected static final String AVAILABLE_VERSION = "availableVersion";

    /**
     * Key added to the status reply next to availableVersion. It is always set to false.
     */
    protected static final String FORCE_UPDATE = "forceUpdate";

    /**
     * Get agent status.
     */
    public Result get(String agentId) throws ApiProvidersException {
        ObjectNode response = AgentManager.INSTANCE.getStatus(agentId);
        // A null status means AgentManager does not know the id, which gives a 404.
        if (response != null) {
            return ok(response);
        } else {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND,
                    ErrorBody.ErrorCode.AGENT_ERROR, null, "Agent id is unknown");
        }
    }

    /**
     * Set agent status.
     */
    public Result set(Http.Request request, String agentId) throws ApiProvidersException {
        try {
            JsonNode jsonNode = request.body().asJson();
            // The status is stored first. The update check then only adds fields to the reply that
            // AgentManager returned.
            ObjectNode response = AgentManager.INSTANCE.setStatus(agentId, jsonNode);
            handleUpdateExistence(jsonNode, response);
            return ok(response);
        } catch (TooManyAgentsException e){
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.FORBIDDEN,
                    ErrorBody.ErrorCode.AGENT_ERROR, null, e.getMessage());
        } catch (BadRequestException e){
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    ErrorBody.ErrorCode.AGENT_ERROR, null, e.getMessage());
        }
    }
    /**
     * Builds an update request from the same status JSON. When it validates, adds the available
     * version to the reply. Any exception, including one from the provider lookup, is swallowed,
     * so a failed check leaves the reply without update fields instead of failing the status call.
     */
    private static void handleUpdateExistence(JsonNode request, ObjectNode response) {
        try {
            AgentsUpdateRequest updateRequest = AgentsUpdateRequest.createFromJson(request);
            if(!updateRequest.getValidationErrors().hasErrors()) {
                AgentInfo newAgentInfo = AgentsPackagesProvider.getInstance().getNewerAgentInfo(updateRequest);
                response.put(AVAILABLE_VERSION, newAgentInfo.getVersion());
                response.put(FORCE_UPDATE, false);
            }
        } catch (Exception ignore) {
        }
    }

}
