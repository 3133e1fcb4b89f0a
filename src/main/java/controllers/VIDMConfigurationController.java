/*
 * Serves REST endpoints that read, set, report the state of, and test the VIDM configuration,
 * delegating each to the shared VIDMProvider instance. The class-level restriction requires VIEW
 * access, and configuration changes add EDIT. The deprecated routes forward to the current
 * methods, so both paths behave identically. testVIDM parses the same request type as config but
 * only asks the provider to test it, needing just VIEW.
 */
package controllers;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.vidm.VIDMConfigRequest;
import com.vmware.loginsight.api.providers.vidm.VIDMProvider;
import com.vmware.loginsight.rbac.Capability;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@BodyParser.Of(value = BodyParser.Raw.class)
@LifeCycle.Supported
@Authentication.Restriction(permission = "AUTHENTICATION_CONFIG", access = Capability.Access.VIEW)
public class VIDMConfigurationController extends APIController {

	private static final VIDMProvider vidmProvider = VIDMProvider.getInstance();

	public Result getVIDMConfig() throws ApiProvidersException {
		return ok(vidmProvider.getVIDMConfig());
	}

	@Authentication.Restriction(permission = "AUTHENTICATION_CONFIG", access = Capability.Access.EDIT)
	public Result config(Http.Request request)
			throws ApiProvidersException {
		VIDMConfigRequest req = parseBody(request, VIDMConfigRequest.class);
		vidmProvider.configure(req);
		return ok();
	}

	@Authentication.Restriction(permission = "AUTHENTICATION_CONFIG", access = Capability.Access.EDIT)
	@LifeCycle.Deprecated
	public Result configDeprecated(Http.Request request) throws ApiProvidersException {
		// Carries its own EDIT restriction, then reuses config so the old route parses and applies
		// the body the same way.
		return config(request);
	}

	public Result getStatus() throws ApiProvidersException {
		return ok(vidmProvider.getState());
	}

	@LifeCycle.Deprecated
	public Result getStatusDeprecated() throws ApiProvidersException {
		return getStatus();
	}

	public Result testVIDM(Http.Request request) throws ApiProvidersException {
        VIDMConfigRequest req = parseBody(request, VIDMConfigRequest.class);
        vidmProvider.testConnection(req);
        return ok();
	}
}
