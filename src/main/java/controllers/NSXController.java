/*
 * Serves the REST endpoints for one NSX server configuration and the log providers attached to it,
 * all through a shared NSXProvider. Server endpoints read, add, patch, delete and test the
 * connection. Provider endpoints add, edit, delete, fetch one and list all, by id. Write endpoints
 * parse the raw body into the matching post or patch request and pass the calling user along. The
 * class-wide VIEW restriction covers the reads, and each write declares EDIT on NSX_INTEGRATION.
 */
package controllers;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.nsx.LogProviderPatchRequest;
import com.vmware.loginsight.api.providers.nsx.LogProviderPostRequest;
import com.vmware.loginsight.api.providers.nsx.LogProviderResponse;
import com.vmware.loginsight.api.providers.nsx.NSXProvider;
import com.vmware.loginsight.api.providers.nsx.NSXServerPatchRequest;
import com.vmware.loginsight.api.providers.nsx.NSXServerPostRequest;
import com.vmware.loginsight.api.providers.nsx.NSXServerResponse;
import com.vmware.loginsight.config.NSXConfig;
import com.vmware.loginsight.rbac.Capability;

import java.util.List;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@BodyParser.Of(BodyParser.Raw.class)
@LifeCycle.Supported
@Authentication.Restriction( //
                            permission = "NSX_INTEGRATION", //
                            access = Capability.Access.VIEW //
)
public class NSXController extends APIController {

    /**
     * Taken once when the class loads and shared by every request.
     */
    private static final NSXProvider provider = NSXProvider.getInstance();

    public Result getNSXServer() throws ApiProvidersException {
        // The boolean argument is passed to the provider unchanged; the controller does nothing
        // else with it.
        NSXConfig config = provider.getNSXConfiguration(false);
        // When NSXConfig.isConfigured rejects the config, the reply is 204 with no body, not an
        // error, so clients must handle an empty success.
        if (NSXConfig.isConfigured(config)) {
            return ok(new NSXServerResponse(config));
        } else {
            return noContent();
        }
    }

    @Authentication.Restriction( //
                                permission = "NSX_INTEGRATION", //
                                access = Capability.Access.EDIT //
    )
    public Result addNSXServer(Http.Request request) throws ApiProvidersException {
        NSXServerPostRequest nsxRequest = parseBody(request, NSXServerPostRequest.class);
        provider.addNSXServer(nsxRequest, getUser(request));
        // The server add returns a bare 201 with no body, while addProvider below returns the
        // provider's result.
        return created();
    }

    @Authentication.Restriction( //
                                permission = "NSX_INTEGRATION", //
                                access = Capability.Access.EDIT //
    )
    public Result deleteNSXServer(Http.Request request) throws ApiProvidersException {
        // Takes no id, because there is only one server configuration to remove.
        provider.deleteNSXServer(getUser(request));
        return ok();
    }

    @Authentication.Restriction( //
                                permission = "NSX_INTEGRATION", //
                                access = Capability.Access.EDIT //
    )
    public Result updateNSXServer(Http.Request request) throws ApiProvidersException {
        NSXServerPatchRequest nsxRequest = parseBody(request, NSXServerPatchRequest.class);
        // A patch request type is used here, unlike the post type used for add and for the
        // connection test.
        provider.updateNSXServer(nsxRequest, getUser(request));
        return ok();
    }

    /**
     * The test reaches the host the request names, so it needs EDIT. The test is not given the user.
     */
    @Authentication.Restriction( //
                                permission = "NSX_INTEGRATION", //
                                access = Capability.Access.EDIT //
    )
    public Result testNSXServerConnection(Http.Request request) throws ApiProvidersException {
        NSXServerPostRequest nsxRequest = parseBody(request, NSXServerPostRequest.class);
        // Success is a bare 200; a failed connection has to surface as an ApiProvidersException
        // from the provider.
        provider.testNSXServerConnection(nsxRequest);
        return ok();
    }

    @Authentication.Restriction( //
                                permission = "NSX_INTEGRATION", //
                                access = Capability.Access.EDIT //
    )
    public Result addProvider(Http.Request request) throws ApiProvidersException {
        LogProviderPostRequest providerRequest = parseBody(request, LogProviderPostRequest.class);
        // The 201 body is the provider's result for the new log provider.
        return created(provider.addProvider(providerRequest, getUser(request)));
    }

    @Authentication.Restriction( //
                                permission = "NSX_INTEGRATION", //
                                access = Capability.Access.EDIT //
    )
    public Result editProvider(Http.Request request, String id) throws ApiProvidersException {
        LogProviderPatchRequest providerRequest = parseBody(request, LogProviderPatchRequest.class);
        // The path id and the patch body go to the provider separately, and its result is echoed
        // back with 200.
        return ok(provider.editProvider(providerRequest, id, getUser(request)));
    }

    @Authentication.Restriction( //
                                permission = "NSX_INTEGRATION", //
                                access = Capability.Access.EDIT //
    )
    public Result deleteProvider(Http.Request request, String id) throws ApiProvidersException {
        provider.deleteProvider(id, getUser(request));
        // The path id is copied verbatim into the success text, for example "Provider with id 'p1'
        // was successfully deleted".
        return ok("Provider with id '" + id + "' was successfully deleted");
    }

    public Result getProvider(String id) throws ApiProvidersException {
        return ok(provider.getProvider(id));
    }

    public Result getProviders() throws ApiProvidersException {
        List<LogProviderResponse> providers = provider.getProviders();
        // An empty list gives 204 rather than 200 with [], so callers must treat no content as no
        // providers.
        return providers.isEmpty() ? noContent() : ok(providers);
    }

}
