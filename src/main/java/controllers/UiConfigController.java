/*
 * Reads and updates the browser session and UI language settings through the shared
 * UiConfigProvider. The class-level restriction requires GENERAL_CONFIG view rights for every
 * action, and the two update actions raise this to edit rights. Each update parses the raw body
 * into a request object, validates it and only then hands it to the provider.
 */
package controllers;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.uiConfig.BrowserSessionRequest;
import com.vmware.loginsight.api.providers.uiConfig.LanguageRequest;
import com.vmware.loginsight.api.providers.uiConfig.UiConfigProvider;
import com.vmware.loginsight.rbac.Capability;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@BodyParser.Of(value = BodyParser.Raw.class)
@LifeCycle.Supported
@Authentication.Restriction( permission = "GENERAL_CONFIG", access = Capability.Access.VIEW )
public class UiConfigController extends APIController {
    private static final UiConfigProvider uiConfigProvider = UiConfigProvider.getInstance();

    public Result getBrowserSessionConfig() throws ApiProvidersException{
        return ok(uiConfigProvider.getBrowserSessionConfig());
    }

    @Authentication.Restriction( permission = "GENERAL_CONFIG", access = Capability.Access.EDIT )
    public Result updateBrowserSessionConfig(Http.Request request) throws ApiProvidersException{
        BrowserSessionRequest browserSessionRequest = parseBody(request, BrowserSessionRequest.class);
        // Validation runs before the provider call, so if validate throws, the stored session
        // settings are not touched.
        browserSessionRequest.validate();
        uiConfigProvider.updateBrowserSessionConfig(browserSessionRequest);
        return ok();
    }

    public Result getLanguageConfig() throws ApiProvidersException{
        return ok(uiConfigProvider.getLanguageConfig());
    }

    @Authentication.Restriction( permission = "GENERAL_CONFIG", access = Capability.Access.EDIT )
    public Result updateLanguageConfig(Http.Request request) throws ApiProvidersException{
        LanguageRequest languageRequest = parseBody(request, LanguageRequest.class);
        // As with session settings, validate runs first, so if it throws, the provider never
        // receives the language change.
        languageRequest.validate();
        uiConfigProvider.updateLanguageConfig(languageRequest);
        return ok();
    }
}
