/*
 * Serves host lookups: the raw request body is parsed into a HostsRequest and passed to the shared
 * HostsProvider, whose answer goes back as a 200 result. Callers need HOSTS view access, set once
 * at class level.
 */
package controllers;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.host.HostsProvider;
import com.vmware.loginsight.api.providers.host.HostsRequest;
import com.vmware.loginsight.rbac.Capability;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@BodyParser.Of(BodyParser.Raw.class)
@LifeCycle.TechPreview
@Authentication.Restriction(permission = "HOSTS", access = Capability.Access.VIEW)
public class HostsController extends APIController {

    /**
     * One provider instance, obtained when the class loads, is shared by every request this
     * controller handles.
     */
    private static final HostsProvider hostsProvider = HostsProvider.getInstance();

    /**
     * Loads hosts matching the given request
     *
     * @param request - request
     * @return result
     * @throws ApiProvidersException if something is wrong
     */
    public Result loadHosts(Http.Request request) throws ApiProvidersException {
        // The class uses the raw body parser, so decoding the bytes into a HostsRequest happens
        // here, in parseBody.
        final HostsRequest req = parseBody(request, HostsRequest.class);
        return ok(hostsProvider.loadHosts(req));
    }
}
