/*
 * Thin HTTP layer over the shared PhoneHomeProvider for two groups of settings, the general
 * phone-home config and the time config. Reads return whatever the provider gives back. Writes
 * parse the body into the matching request type, hand it to the provider and answer with an empty
 * success. Writes need GENERAL_CONFIG EDIT, while the class-level default is VIEW.
 */
package controllers;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.phonehome.PhoneHomeProvider;
import com.vmware.loginsight.api.providers.phonehome.PhoneHomeRequest;
import com.vmware.loginsight.api.providers.phonehome.PhoneHomeTimeRequestResponse;
import com.vmware.loginsight.rbac.Capability;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

/**
 * Phone home configuration
 */
@BodyParser.Of(BodyParser.Raw.class)
@LifeCycle.Supported
@Authentication.Restriction(permission = "GENERAL_CONFIG", access = Capability.Access.VIEW)
public class PhoneHomeController extends APIController {

    public static String DEFAULT_JSON_SUCCESS = "{\"success\":true}";

    /**
     * One provider instance, taken when the class loads, serves all requests.
     */
    private static final PhoneHomeProvider phoneHomeProvider = PhoneHomeProvider.getInstance();

    /**
     * GET phone home settings
     */
    public Result getConfig() throws ApiProvidersException {
        return ok(phoneHomeProvider.getConfig());
    }

    /**
     * GET Time configuration
     */
    public Result getTimeConfig() throws ApiProvidersException {
        return ok(phoneHomeProvider.getTimeConfig());
    }


    /**
     * PUT phone home settings
     */
    @Authentication.Restriction(permission = "GENERAL_CONFIG", access = Capability.Access.EDIT)
    public Result updateConfig(Http.Request request) throws ApiProvidersException {
        // There is no try/catch here, so any ApiProvidersException from parsing or from the
        // provider leaves the method unchanged.
        PhoneHomeRequest phoneHomeRequest = parseBody(request, PhoneHomeRequest.class);
        phoneHomeProvider.updateConfig(phoneHomeRequest);
        return ok();
    }

    /**
     * PUT Time configuration
     */
    @Authentication.Restriction(permission = "GENERAL_CONFIG", access = Capability.Access.EDIT)
    public Result updateTimeConfig(Http.Request request) throws ApiProvidersException {
        PhoneHomeTimeRequestResponse phoneHomeTimeRequestResponse = parseBody(request, PhoneHomeTimeRequestResponse.class);
        // ok() is reached only if the provider returns without throwing.
        phoneHomeProvider.updateTimeConfig(phoneHomeTimeRequestResponse);
        return ok();
    }
}
