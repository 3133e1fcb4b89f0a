/*
 * Serves an agent's configuration and stores the default configuration. get asks AgentManager for
 * the config against the hash the agent already holds and answers 304 when nothing changed. set
 * checks that the JSON body has a "config" entry before handing the whole body to AgentManager.
 */
package controllers.agents;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.loginsight.agents.AgentManager;
import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.errors.CommonErrors;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.rbac.Capability;

import controllers.APIController;

import java.util.HashMap;
import java.util.concurrent.CompletableFuture;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@LifeCycle.TechPreview
@BodyParser.Of(BodyParser.Raw.class)
public class AgentConfigController extends APIController {
    /**
     * The result is computed synchronously and wrapped in an already completed future, so the
     * request is never suspended here.
     */
    public CompletableFuture<Result> get(String agentId, String hash) {
        // A null hash is treated the same as an absent one, so the isEmpty check below cannot
        // throw.
        if (hash == null) {
            hash = "";
        }
        // An empty hash gives the agent nothing to compare against, so AgentManager is told to
        // ignore it.
        boolean ignoreHash = hash.isEmpty();

        AgentManager.GetConfigResult cfg = AgentManager.INSTANCE.getAgentConfig(agentId, hash, ignoreHash);

        if (cfg.configUnchanged) {
            return CompletableFuture.completedFuture(status(Http.Status.NOT_MODIFIED));
        }
        else {
            // The raw config data goes through composeConfigResponse before it is sent with a 200
            // status.
            return CompletableFuture.completedFuture(ok(AgentManager.composeConfigResponse(cfg.configData)));
        }
    }


    @Authentication.Restriction(permission = "AGENTS", access = Capability.Access.EDIT)
    public Result set(Http.Request request) throws ApiProvidersException {
        JsonNode requestJson = parseBody(request, JsonNode.class);

        // Fails when the key is missing or when the text of its value counts as empty. Jackson's
        // asText gives an empty string for object and array nodes.
        if (!requestJson.has("config") || StringUtils.empty(requestJson.get("config").asText())) {
            HashMap<String, CommonErrors.FieldErrors> errorDetails = new HashMap<>();
            errorDetails.put("config", CommonErrors.FieldErrors.FIELD_REQUIRED);

            // The error lists "config" as FIELD_REQUIRED so the client can see which field to fill
            // in.
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    new ErrorBody("Invalid request body.", ErrorBody.ErrorCode.FIELD_ERROR, errorDetails));
        }

        // The full request JSON is passed on, not only the "config" value.
        return ok(AgentManager.INSTANCE.setDefaultConfig(requestJson));
    }

}
