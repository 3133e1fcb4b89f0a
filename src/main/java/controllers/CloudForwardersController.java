/*
 * Maps create, list, read, update and delete calls for cloud forwarders onto the shared forwarders
 * provider, using the parsing, user and response helpers inherited from APIController. Each write
 * sends the requesting user to the provider. The class annotation asks for view rights on
 * CLOUD_INTEGRATION, and each write method declares edit rights.
 */
package controllers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.forwarding.CloudForwarderRequest;
import com.vmware.loginsight.api.providers.forwarding.CloudForwardersProvider;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.rbac.Capability;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@LifeCycle.TechPreview
@BodyParser.Of(BodyParser.Raw.class)
@Authentication.Restriction(permission = "CLOUD_INTEGRATION", access = Capability.Access.VIEW)
public class CloudForwardersController extends APIController {

    /**
     * A single provider from class load, shared across requests.
     */
    private static final CloudForwardersProvider provider = CloudForwardersProvider.getInstance();

    @Authentication.Restriction(permission = "CLOUD_INTEGRATION", access = Capability.Access.EDIT)
    public Result create(Http.Request request) throws ApiProvidersException {
        CloudForwarderRequest forwarderRequest = parseBody(request, CloudForwarderRequest.class);
        // Tags the request as a POST so the same request type can also carry an update, which is
        // tagged PATCH below.
        forwarderRequest.setMethod("POST");
        return created(provider.add(forwarderRequest, getUser(request)));
    }

    @Authentication.Restriction(permission = "CLOUD_INTEGRATION", access = Capability.Access.VIEW)
    public Result getAll() throws ApiProvidersException {
        ObjectNode jsonForwarders = JsonUtils.newObject();
        // Wraps the converted list under a forwarders key, e.g. {"forwarders": [...]}, rather than
        // returning a bare array.
        jsonForwarders.set("forwarders", new ObjectMapper().convertValue(provider.getAll(), ArrayNode.class));
        return ok(jsonForwarders);
    }

    @Authentication.Restriction(permission = "CLOUD_INTEGRATION", access = Capability.Access.VIEW)
    public Result get(String forwarderId) throws ApiProvidersException {
        // The forwarder id from the route is passed unchanged to the provider.
        return ok(provider.get(forwarderId));
    }

    @Authentication.Restriction(permission = "CLOUD_INTEGRATION", access = Capability.Access.EDIT)
    public Result update(Http.Request request, String forwarderId) throws ApiProvidersException {
        CloudForwarderRequest forwarderRequest = parseBody(request, CloudForwarderRequest.class);
        forwarderRequest.setMethod("PATCH");
        return ok(provider.update(forwarderRequest, forwarderId, getUser(request)));
    }

    @Authentication.Restriction(permission = "CLOUD_INTEGRATION", access = Capability.Access.EDIT)
    public Result delete(Http.Request request, String forwarderId) throws ApiProvidersException {
        // Deletion answers 200 with whatever the provider returns.
        return ok(provider.delete(forwarderId, getUser(request)));
    }
}
