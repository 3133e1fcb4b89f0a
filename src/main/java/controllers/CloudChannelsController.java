/*
 * Maps create, list, read, update and delete calls for cloud channels onto the shared channels
 * provider. It does not extend APIController, so body parsing, the caller lookup and the response
 * builders are reached as static APIController methods. Writes pass the requesting user along,
 * while reads need only the id from the route.
 */
package controllers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.cloudChannel.CloudChannelRequest;
import com.vmware.loginsight.api.providers.cloudChannel.CloudChannelsProvider;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.rbac.Capability;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@LifeCycle.TechPreview
@BodyParser.Of(BodyParser.Raw.class)
@Authentication.Restriction(permission = "CLOUD_INTEGRATION", access = Capability.Access.VIEW)
public class CloudChannelsController {

    /**
     * Obtained once at class load and shared by all requests.
     */
    private static final CloudChannelsProvider provider = CloudChannelsProvider.getInstance();

    @Authentication.Restriction(permission = "CLOUD_INTEGRATION", access = Capability.Access.EDIT)
    public Result create(Http.Request request) throws ApiProvidersException {
        CloudChannelRequest ccRequest = APIController.parseBody(request,CloudChannelRequest.class);
        // Stamps the parsed body with POST before it reaches the provider; update stamps the same
        // type with PATCH, so one request class serves both.
        ccRequest.setMethod("POST");
        return APIController.created(provider.add(ccRequest, APIController.getUser(request)));
    }

    @Authentication.Restriction(permission = "CLOUD_INTEGRATION", access = Capability.Access.VIEW)
    public Result getAll() throws ApiProvidersException {
        ObjectNode jsonChannels = JsonUtils.newObject();
        // The provider's result is converted into a JSON array and wrapped under a channels key,
        // giving a body shaped like {"channels": [...]}.
        jsonChannels.set("channels", new ObjectMapper().convertValue(provider.getAll(), ArrayNode.class));
        return APIController.ok(jsonChannels);
    }

    @Authentication.Restriction(permission = "CLOUD_INTEGRATION", access = Capability.Access.VIEW)
    public Result get(String channelId) throws ApiProvidersException {
        return APIController.ok(provider.get(channelId));
    }

    @Authentication.Restriction(permission = "CLOUD_INTEGRATION", access = Capability.Access.EDIT)
    public Result update(Http.Request request, String channelId) throws ApiProvidersException {
        CloudChannelRequest ccRequest = APIController.parseBody(request,CloudChannelRequest.class);
        ccRequest.setMethod("PATCH");
        return APIController.ok(provider.update(ccRequest, channelId, APIController.getUser(request)));
    }

    @Authentication.Restriction(permission = "CLOUD_INTEGRATION", access = Capability.Access.EDIT)
    public Result delete(Http.Request request, String channelId) throws ApiProvidersException {
        // The provider's delete result is returned as the body of a 200 response.
        return APIController.ok(provider.delete(channelId, APIController.getUser(request)));
    }
}
