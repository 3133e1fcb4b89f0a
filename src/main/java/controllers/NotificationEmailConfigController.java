/*
 * Serves the REST endpoints that read, replace and clear the notification email settings through
 * one shared NotificationEmailConfigProvider. Updates parse the raw body and pass it to the
 * provider with the user, then read the settings back as the reply. Clearing builds its own
 * request with an empty address list. VIEW on GENERAL_CONFIG covers the read, and both writes need
 * EDIT.
 */
package controllers;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.notification.emailconfig.NotificationEmailConfigProvider;
import com.vmware.loginsight.api.providers.notification.emailconfig.NotificationEmailConfigRequest;
import com.vmware.loginsight.rbac.Capability;

import java.util.ArrayList;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@BodyParser.Of(BodyParser.Raw.class)
@LifeCycle.Supported
@Authentication.Restriction( //
                            permission = "GENERAL_CONFIG", //
                            access = Capability.Access.VIEW //
)
public class NotificationEmailConfigController extends APIController {

    /**
     * Fetched once when the class loads; every request shares it.
     */
    private static final NotificationEmailConfigProvider provider = NotificationEmailConfigProvider.getInstance();

    public Result getConfig() throws ApiProvidersException {
        return ok(provider.getEmailConfig());
    }

    @Authentication.Restriction( //
                                permission = "GENERAL_CONFIG", //
                                access = Capability.Access.EDIT //
    )
    public Result updateConfig(Http.Request request) throws ApiProvidersException {
        NotificationEmailConfigRequest notificationEmailConfigRequest = parseBody(request,
                                                                                  NotificationEmailConfigRequest.class);
        provider.setEmailConfig(notificationEmailConfigRequest, getUser(request));
        // Rather than echoing the request, the reply is a fresh provider read, so it shows the
        // settings as the provider now holds them.
        return ok(provider.getEmailConfig());
    }

    @Authentication.Restriction( //
                                permission = "GENERAL_CONFIG", //
                                access = Capability.Access.EDIT //
    )
    public Result deleteConfig(Http.Request request) throws ApiProvidersException {
        // Delete goes through the same setEmailConfig call as update, with an empty list, which
        // stops the mails. It then replies with an empty 200.
        NotificationEmailConfigRequest notificationEmailConfigRequest = new NotificationEmailConfigRequest();
        // Only the emails field is set here; every other field of the request keeps its
        // constructor default.
        notificationEmailConfigRequest.emails = new ArrayList<>();
        provider.setEmailConfig(notificationEmailConfigRequest, getUser(request));
        return ok();
    }

}
