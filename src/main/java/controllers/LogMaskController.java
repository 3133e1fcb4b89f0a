/*
 * Serves the REST endpoints that list, fetch, add (one rule or a batch), edit and delete log mask
 * rules through one shared LogMaskProvider. Write endpoints parse the raw body into a request
 * type, pass it to the provider with the calling user, and reply with a fixed message or the
 * provider's batch result. Reads sit under the class-wide VIEW restriction on LOG_MASK, and writes
 * add EDIT.
 */
package controllers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.aaa.vidm.commons.ResponseCode;
import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.BatchConfigResponse;
import com.vmware.loginsight.api.providers.logMask.LogMaskBatchRequest;
import com.vmware.loginsight.api.providers.logMask.LogMaskProvider;
import com.vmware.loginsight.api.providers.logMask.LogMaskRequest;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.rbac.Capability;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@BodyParser.Of(BodyParser.Raw.class)
@LifeCycle.TechPreview
@Authentication.Restriction( //
                            permission = "LOG_MASK", //
                            access = Capability.Access.VIEW //
)
public class LogMaskController extends APIController {

    /**
     * Fetched once at class load; every request on every controller instance goes through this one
     * provider.
     */
    private static final LogMaskProvider provider = LogMaskProvider.getInstance();

    public Result getAll() throws ApiProvidersException {
        ObjectNode logMaskJson = JsonUtils.newObject();
        // The list is wrapped under "logMaskRules", so with one rule the reply is
        // {"logMaskRules":[{...}]}. Jackson throws IllegalArgumentException if the result of
        // getAll() cannot become an array.
        logMaskJson.set("logMaskRules", new ObjectMapper().convertValue(provider.getAll(), ArrayNode.class));
        return ok(logMaskJson);
    }

    public Result getById(String logMaskId) throws ApiProvidersException {
        return ok(provider.getById(logMaskId));
    }

    @Authentication.Restriction( //
                                permission = "LOG_MASK", //
                                access = Capability.Access.EDIT //
    )
    public Result add(Http.Request request) throws ApiProvidersException {
        LogMaskRequest logMaskRequest = parseBody(request, LogMaskRequest.class);
        // The provider's return value, if any, is dropped; the caller gets only the fixed 201
        // text.
        provider.add(logMaskRequest, getUser(request));
        return created("Successfully added log mask rule");
    }

    @Authentication.Restriction( //
                                permission = "LOG_MASK", //
                                access = Capability.Access.EDIT //
    )
    public Result addBatch(Http.Request request) throws ApiProvidersException {
        LogMaskBatchRequest logMaskRequest = parseBody(request, LogMaskBatchRequest.class);
        BatchConfigResponse batchConfigResponse = provider.addBatch(logMaskRequest, getUser(request));
        // The multistatus list decides the reply: when empty, a 201 text; when it has entries, the
        // full BatchConfigResponse under the multi-status code.
        if (batchConfigResponse.getMultistatus().isEmpty()) {
            return created("Successfully added log mask rules");
        }
        return status(ResponseCode.MULTI_STATUS.getValue(), batchConfigResponse);
    }

    @Authentication.Restriction( //
                                permission = "LOG_MASK", //
                                access = Capability.Access.EDIT //
    )
    public Result edit(Http.Request request, String logMaskId) throws ApiProvidersException {
        LogMaskRequest logMaskRequest = parseBody(request, LogMaskRequest.class);
        // The rule id comes from the path rather than the body, so the parsed LogMaskRequest and
        // the id travel separately to the provider.
        provider.edit(logMaskRequest, logMaskId, getUser(request));
        return ok("Successfully updated log mask rule");
    }

    @Authentication.Restriction( //
                                permission = "LOG_MASK", //
                                access = Capability.Access.EDIT //
    )
    public Result delete(Http.Request request, String logMaskId) throws ApiProvidersException {
        // Deletion needs only the path id and the user; any request body is ignored.
        provider.delete(logMaskId, getUser(request));
        return ok("Successfully deleted log mask rule");
    }
}
