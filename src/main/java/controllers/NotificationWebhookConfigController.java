/*
 * Serves the REST endpoints for notification webhooks through one shared
 * NotificationWebhookConfigProvider. One group of methods works on the whole webhook
 * configuration: create, read, list, replace, clear. Another works on a single webhook found by a
 * UUID path id: get, edit, delete, list its alerts. A last endpoint sends a test alert. Path ids
 * are parsed with UUID.fromString before the provider is called. Bodies are parsed into
 * NotificationWebhookConfigRequest, and writes pass the calling user along.
 */
package controllers;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.notification.webhookconfig.NotificationWebhookConfigProvider;
import com.vmware.loginsight.api.providers.notification.webhookconfig.NotificationWebhookConfigRequest;
import com.vmware.loginsight.rbac.Capability;

import java.util.UUID;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@BodyParser.Of(BodyParser.Raw.class)
@LifeCycle.Supported
@Authentication.Restriction( //
                            permission = "WEBHOOK_CONFIG", //
                            access = Capability.Access.VIEW //
)
public class NotificationWebhookConfigController extends APIController {

    /**
     * Public, unlike the private providers in the other controllers, so other classes can reach
     * this shared instance.
     */
    public static final NotificationWebhookConfigProvider provider = NotificationWebhookConfigProvider.getInstance();

    @Authentication.Restriction( //
                                permission = "WEBHOOK_CONFIG", //
                                access = Capability.Access.EDIT //
    )
    public Result createConfig(Http.Request request) throws ApiProvidersException {
        NotificationWebhookConfigRequest notificationWebhookConfigRequest = parseBody(request,
                                                                                      NotificationWebhookConfigRequest.class);
        provider.createWebhookConfig(notificationWebhookConfigRequest, getUser(request));
        // The reply is a fixed 200 text; the provider's result, if any, is not returned.
        return ok("Successfully created webhook.");
    }

    @Authentication.Restriction( //
                                permission = "WEBHOOK_CONFIG", //
                                access = Capability.Access.VIEW //
    )
    public Result getConfig() throws ApiProvidersException {
        // getWebhookConfig and getAllWebhookConfigs are separate provider calls, and each result
        // is returned as-is.
        return ok(provider.getWebhookConfig());
    }

    @Authentication.Restriction( //
                                permission = "WEBHOOK_CONFIG", //
                                access = Capability.Access.VIEW //
    )
    public Result getAllConfigs() throws ApiProvidersException {
        return ok(provider.getAllWebhookConfigs());
    }

    @Authentication.Restriction( //
                                permission = "WEBHOOK_CONFIG", //
                                access = Capability.Access.VIEW //
    )
    public Result getWebhookConfig(Http.Request request, String webhookId) throws ApiProvidersException {
        // A malformed id makes UUID.fromString throw IllegalArgumentException before the provider
        // is reached, so that case never becomes an ApiProvidersException.
        return ok(provider.getWebhook(UUID.fromString(webhookId)));
    }

    @Authentication.Restriction( //
                                permission = "WEBHOOK_CONFIG", //
                                access = Capability.Access.EDIT //
    )
    public Result updateConfig(Http.Request request) throws ApiProvidersException {
        NotificationWebhookConfigRequest notificationWebhookConfigRequest = parseBody(request,
                                                                                      NotificationWebhookConfigRequest.class);
        provider.setWebhookConfig(notificationWebhookConfigRequest, getUser(request));
        // The reply comes from a fresh read after the write, not from the request, so it reflects
        // what the provider stored.
        return ok(provider.getWebhookConfig());
    }

    @Authentication.Restriction( //
                                permission = "WEBHOOK_CONFIG", //
                                access = Capability.Access.EDIT //
    )
    public Result updateWebhook(Http.Request request, String webhookId) throws ApiProvidersException {
        NotificationWebhookConfigRequest notificationWebhookConfigRequest = parseBody(request,
                                                                                      NotificationWebhookConfigRequest.class);
        // Unlike updateConfig, this returns what editWebhookConfig gives back, without a separate
        // read.
        return ok(provider.editWebhookConfig(notificationWebhookConfigRequest,
                                             UUID.fromString(webhookId),
                                             getUser(request)));
    }

    @Authentication.Restriction( //
                                permission = "WEBHOOK_CONFIG", //
                                access = Capability.Access.EDIT //
    )
    public Result deleteWebhook(Http.Request request, String webhookId, boolean force) throws ApiProvidersException {
        // The force flag is passed through untouched; its effect is decided by the provider.
        provider.deleteWebhookConfig(UUID.fromString(webhookId), getUser(request), force);
        return ok();
    }

    @Authentication.Restriction( //
                                permission = "WEBHOOK_CONFIG", //
                                access = Capability.Access.EDIT //
    )
    public Result deleteConfig(Http.Request request) throws ApiProvidersException {
        NotificationWebhookConfigRequest notificationWebhookConfigRequest = parseBody(request,
                                                                                      NotificationWebhookConfigRequest.class);
        // This makes the same setWebhookConfig call as updateConfig, so what gets cleared depends
        // entirely on the body the caller sends. The reply is an empty 200.
        provider.setWebhookConfig(notificationWebhookConfigRequest, getUser(request));
        return ok();
    }

    @Authentication.Restriction( //
                                permission = "WEBHOOK_CONFIG", //
                                access = Capability.Access.EDIT //
    )
    public Result getWebhookAlerts(Http.Request request, String webhookId) throws ApiProvidersException {
        // Only reads alerts, yet it declares EDIT, so VIEW alone is not enough to reach it.
        return ok(provider.getWebhookAlerts(UUID.fromString(webhookId)));
    }

    @Authentication.Restriction( //
                                permission = "WEBHOOK_CONFIG", //
                                access = Capability.Access.EDIT //
    )
    public Result sendTestAlert(Http.Request request) throws ApiProvidersException {
        NotificationWebhookConfigRequest webhookRequest = parseBody(request, NotificationWebhookConfigRequest.class);
        // Unlike the NSX connection test, this one passes the user to the provider, and the
        // provider's result becomes the 200 body.
        return ok(provider.sendTestAlert(webhookRequest, getUser(request)));
    }

}
