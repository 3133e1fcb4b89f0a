/*
 * Creates, edits, lists, fetches, deletes and tests proxy configurations through the shared
 * ProxyProvider. Single proxies are addressed by a UUID passed in as a string. Create, edit and
 * delete need PROXY EDIT and pass the acting user from getUser, while reads and test need only the
 * class-level VIEW. Write responses carry a fixed message in a SuccessBody: created for add, ok
 * for the rest.
 */
package controllers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.SuccessBody;
import com.vmware.loginsight.api.providers.proxy.ProxyProvider;
import com.vmware.loginsight.api.providers.proxy.ProxyRequest;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.rbac.Capability;

import java.util.UUID;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

/**
 * Proxy configurations.
 *
 */
@BodyParser.Of(BodyParser.Raw.class)
@LifeCycle.TechPreview
@Authentication.Restriction(permission = "PROXY", access = Capability.Access.VIEW)
public class ProxyController extends APIController {

    private static final ProxyProvider provider = ProxyProvider.getInstance();

    /**
     * Create proxy configuration. Return success response.
     */
    @Authentication.Restriction(permission = "PROXY", access = Capability.Access.EDIT)
    public Result add(Http.Request request) throws ApiProvidersException {
        ProxyRequest httpProxyRequest = parseBody(request, ProxyRequest.class);
        // The provider gets the acting user from the request along with the parsed body.
        provider.add(httpProxyRequest, getUser(request));
        return created(new SuccessBody("Successfully created proxy configuration."));
    }

    /**
     * Update proxy configuration. Return success response.
     */
    @Authentication.Restriction(permission = "PROXY", access = Capability.Access.EDIT)
    public Result edit(Http.Request request, String proxyId) throws ApiProvidersException {
        ProxyRequest httpProxyRequest = parseBody(request, ProxyRequest.class);
        // The body is parsed before the id is converted, so a malformed body is reported ahead of
        // a bad id. UUID.fromString throws IllegalArgumentException for a non-UUID string, and it
        // is not caught here.
        provider.edit(httpProxyRequest, UUID.fromString(proxyId), getUser(request));
        return ok(new SuccessBody("Successfully updated proxy configuration."));
    }

    /**
     * Get All proxies configuration.
     */
    public Result getAll() throws ApiProvidersException {
        ObjectNode proxyJson = JsonUtils.newObject();
        // Wraps the list under a "proxies" key, for example two proxies give
        // {"proxies":[{...},{...}]}. convertValue to ArrayNode needs the provider's result to
        // serialize as a JSON array, otherwise Jackson throws IllegalArgumentException.
        proxyJson.set("proxies", new ObjectMapper().convertValue(provider.getAllProxies(), ArrayNode.class));
        return ok(proxyJson);
    }

    /**
     * Get proxy configuration.
     */
    public Result get(String proxyId) throws ApiProvidersException {
        // Same string-to-UUID conversion as edit and delete, with the same exception for a
        // malformed id.
        return ok(provider.getProxy(UUID.fromString(proxyId)));
    }

    /**
     * Delete proxy configuration.
     */
    @Authentication.Restriction(permission = "PROXY", access = Capability.Access.EDIT)
    public Result delete(Http.Request request, String proxyId, boolean force) throws ApiProvidersException {
        // The force flag is passed through unchanged, and what it changes is up to the provider.
        provider.delete(UUID.fromString(proxyId), getUser(request), force);
        return ok(new SuccessBody("Successfully deleted proxy configuration."));
    }

    /**
     * Validate the proxy request and test the proxy settings it holds
     *
     * @return the result of the proxy test
     */
    public Result test(Http.Request request) throws ApiProvidersException {
        ProxyRequest httpProxyRequest = parseBody(request, ProxyRequest.class);
        // Validation runs before the provider test is attempted. This endpoint has no EDIT
        // restriction, so VIEW access is enough to test settings.
        httpProxyRequest.validateRequest(true, true);
        return ok(provider.test(httpProxyRequest));
    }
}
