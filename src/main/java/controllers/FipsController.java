package controllers;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.fips.FipsModeRequestAndResponse;
import com.vmware.loginsight.api.providers.fips.FipsProvider;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.rbac.Capability;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

/**
 * FIPS controller class
 */
@BodyParser.Of(BodyParser.Raw.class)
@LifeCycle.TechPreview
@Authentication.Restriction(permission = "GENERAL_CONFIG", access = Capability.Access.VIEW)
public class FipsController extends APIController {

    /**
     * One provider instance is shared by every request this controller serves.
     */
    private static final FipsProvider fipsProvider = FipsProvider.getInstance();

    /**
     * Returns the current FIPS mode
     *
     * @return the current FIPS mode
     * @throws ApiProvidersException on failure
     */
    @LifeCycle.Supported
    public Result getFipsMode() throws ApiProvidersException {
        // Reading the mode needs only the class-level VIEW access on GENERAL_CONFIG.
        return ok(fipsProvider.getFipsMode());
    }

    /**
     * Changes FIPS mode in product
     *
     * @param request request to change fips mode
     * @return HTTP code 200 and a confirmation message on success
     * @throws ApiProvidersException on failure
     * @throws ConfigurationException on failure
     */
    @LifeCycle.Supported
    @Authentication.Restriction(permission = "GENERAL_CONFIG", access = Capability.Access.EDIT)
    public Result changeFipsMode(Http.Request request) throws ApiProvidersException, ConfigurationException {
        // Changing the mode asks for EDIT on GENERAL_CONFIG, a stronger level than the VIEW needed
        // for reads.
        FipsModeRequestAndResponse fipsModeRequestAndResponse = parseBody(request, FipsModeRequestAndResponse.class);
        fipsProvider.changeFipsMode(fipsModeRequestAndResponse, getUser(request));
        // This reply is only built after changeFipsMode returns without throwing.
        return ok("FIPS mode changed, cluster will be rebooted");
    }
}
