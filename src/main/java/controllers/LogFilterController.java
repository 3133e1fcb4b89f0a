/*
 * Serves the REST endpoints that list, fetch, add (one rule or a batch), edit and delete log
 * filter rules. Each endpoint hands its work to a single shared LogFilterProvider. Write endpoints
 * turn the raw body into a request object and pass it to the provider along with the calling user,
 * then wrap the outcome in an HTTP result. Provider failures leave the method as
 * ApiProvidersException. Reads rely on the class-wide VIEW restriction, and each write declares
 * its own EDIT restriction.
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
import com.vmware.loginsight.api.providers.logFilter.LogFilterProvider;
import com.vmware.loginsight.api.providers.logFilter.LogFilterRequest;
import com.vmware.loginsight.api.providers.logFilter.LogFilterRequestBatch;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.rbac.Capability;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@BodyParser.Of(BodyParser.Raw.class)
@LifeCycle.TechPreview
@Authentication.Restriction( //
                            permission = "LOG_FILTER", //
                            access = Capability.Access.VIEW //
)
public class LogFilterController extends APIController {

    /**
     * Obtained once when the class loads and shared by every request; the controller holds no
     * other state.
     */
    private static final LogFilterProvider provider = LogFilterProvider.getInstance();

    public Result getAll() throws ApiProvidersException {
        ObjectNode logFilterJson = JsonUtils.newObject();
        // convertValue requires the result of provider.getAll() to map onto a JSON array,
        // otherwise Jackson throws IllegalArgumentException. With two rules the body is
        // {"logFilters":[{...},{...}]}.
        logFilterJson.set("logFilters", new ObjectMapper().convertValue(provider.getAll(), ArrayNode.class));
        return ok(logFilterJson);
    }

    public Result getById(String logFilterId) throws ApiProvidersException {
        return ok(provider.getById(logFilterId));
    }

    @Authentication.Restriction( //
                                permission = "LOG_FILTER", //
                                access = Capability.Access.EDIT //
    )
    public Result addBatch(Http.Request request) throws ApiProvidersException {
        LogFilterRequestBatch requestBatch = parseBody(request, LogFilterRequestBatch.class);
        BatchConfigResponse response = provider.addBatch(requestBatch, getUser(request));
        // An empty multistatus list yields a plain 201 with a fixed message. Otherwise the whole
        // BatchConfigResponse goes back under the multi-status code, so the caller can read its
        // entries.
        if (response.getMultistatus().isEmpty()) {
            return created("Successfully added log filter rules.");
        }
        return status(ResponseCode.MULTI_STATUS.getValue(), response);
    }

    @Authentication.Restriction( //
                                permission = "LOG_FILTER", //
                                access = Capability.Access.EDIT //
    )
    public Result add(Http.Request request) throws ApiProvidersException {
        LogFilterRequest logFilterRequest = parseBody(request, LogFilterRequest.class);
        // Unlike the batch path, the 201 body here is whatever provider.add returns, not a fixed
        // message.
        return created(provider.add(logFilterRequest, getUser(request)));
    }

    @Authentication.Restriction( //
                                permission = "LOG_FILTER", //
                                access = Capability.Access.EDIT //
    )
    public Result edit(Http.Request request, String logFilterId) throws ApiProvidersException {
        LogFilterRequest logFilterRequest = parseBody(request, LogFilterRequest.class);
        provider.edit(logFilterRequest, logFilterId, getUser(request));
        return ok("Successfully updated the specified log filter rule");
    }

    @Authentication.Restriction( //
                                permission = "LOG_FILTER", //
                                access = Capability.Access.EDIT //
    )
    public Result delete(Http.Request request, String logFilterId) throws ApiProvidersException {
        // No body is parsed; the provider receives only the path id and the user.
        provider.delete(logFilterId, getUser(request));
        return ok("Successfully deleted the specified log filter rule");
    }
}
