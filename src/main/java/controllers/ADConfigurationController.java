/*
 * Exposes the AD authentication settings over HTTP and hands each call to the shared ADProvider
 * singleton. Reading needs AUTHENTICATION_CONFIG VIEW access, which is set at class level, while
 * saving and testing override it with EDIT. Save and test parse the body into the same request
 * type through the base controller, so a malformed body fails as a bad request before the provider
 * is called.
 */
package controllers;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ad.ADConfigRequest;
import com.vmware.loginsight.api.providers.ad.ADProvider;
import com.vmware.loginsight.rbac.Capability;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@BodyParser.Of(BodyParser.Raw.class)
@LifeCycle.Supported
@Authentication.Restriction(permission = "AUTHENTICATION_CONFIG", access = Capability.Access.VIEW)
public class ADConfigurationController extends APIController {

    private static final ADProvider adProvider = ADProvider.getInstance();

    @Authentication.Restriction(permission = "AUTHENTICATION_CONFIG", access = Capability.Access.EDIT)
    public Result configAD(Http.Request request) throws ApiProvidersException {
        ADConfigRequest req = parseBody(request, ADConfigRequest.class);
        // A bodyless 200 comes back only if the save does not throw; provider failures propagate
        // as ApiProvidersException.
        adProvider.saveADAuthenticationConfig(req);
        return ok();
    }

    public Result getAD() throws ApiProvidersException {
        return ok(adProvider.getADAuthenticationConfig());
    }

    @Authentication.Restriction(permission = "AUTHENTICATION_CONFIG", access = Capability.Access.EDIT)
    public Result testAD(Http.Request request) throws ApiProvidersException {
        ADConfigRequest req = parseBody(request, ADConfigRequest.class);
        adProvider.testADAuthenticationConfig(req);
        return ok();
    }
}
