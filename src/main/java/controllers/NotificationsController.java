/*
 * Serves the notification channel settings over HTTP, with "email" as the only channel type it
 * accepts. A read asks the shared SMTP provider for its config and wraps it as a single "email"
 * channel inside a NotifChannels body. A write parses a NotifChannels body, checks each channel
 * and passes every email entry to the same provider. Errors found while checking become
 * BAD_REQUEST ApiProvidersExceptions, and other exceptions are mapped to BAD_REQUEST as well.
 * ApiProvidersExceptions thrown by the provider pass through with their own code. The deprecated
 * endpoints simply call the current ones.
 */
package controllers;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.NotificationChannel;
import com.vmware.loginsight.api.providers.smtp.SMTPProvider;
import com.vmware.loginsight.api.providers.smtp.SMTPRequest;
import com.vmware.loginsight.api.providers.smtp.SMTPResponse;
import com.vmware.loginsight.commons.ExceptionUtils;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.Capability;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.logging.log4j.Logger;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@BodyParser.Of(BodyParser.Raw.class)
@LifeCycle.TechPreview
@Authentication.Restriction(permission = "SMTP_CONFIG", access = Capability.Access.VIEW)
public class NotificationsController extends APIController {

    public static String DEFAULT_JSON_SUCCESS = "{\"success\":true}";

    private static final String NOTIFICATION_CHANNEL_EMAIL = "email";
    private static final Logger logger = CustomLogger.getLogger(NotificationsController.class);
    /**
     * Fetched once when the class loads and shared by every request, so reads and writes here go
     * to the same provider state.
     */
    private static final SMTPProvider smtpProvider = SMTPProvider.getInstance();

    /**
     * The response is built as {"channels":[{type "email", config from the provider}]}, always
     * with exactly one entry, the same shape that updateConfig accepts.
     */
    public Result getConfig() throws ApiProvidersException {
        NotifChannels notifConfig = new NotifChannels();
        SMTPResponse smtp = smtpProvider.getConfig();
        ArrayList<NotificationChannel> channels = new ArrayList<>();
        channels.add(new NotificationChannel(NOTIFICATION_CHANNEL_EMAIL, smtp));
        notifConfig.setChannels(channels);
        return ok(notifConfig);
    }

    /**
     * Alias kept so the old route returns the same body as getConfig.
     */
    @LifeCycle.Deprecated
    public Result getConfigDeprecated() throws ApiProvidersException {
        return getConfig();
    }

    @Authentication.Restriction(permission = "SMTP_CONFIG", access = Capability.Access.EDIT)
    public Result updateConfig(Http.Request request) throws ApiProvidersException {
        // Channels are applied one at a time in list order. An error on a later entry still leaves
        // in place the changes from earlier email entries.
        try {
            NotifChannels notifConfig = parseBody(request, NotifChannels.class);
            // An empty list is rejected outright. A null list would throw a NullPointerException
            // here, which the generic catch below turns into the plain "Cannot process API
            // request" error.
            if(notifConfig.getChannels().size() == 0) {
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                        ErrorBody.ErrorCode.JSON_FORMAT_ERROR,
                        null,
                        "No notification channels specified");
            }
            for(NotificationChannel channel : notifConfig.getChannels()) {
                // A null type and an empty string are both rejected before equals is called, so
                // the comparison below cannot hit a null.
                if(channel.getType() == null || channel.getType().length() == 0) {
                    throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                            ErrorBody.ErrorCode.JSON_FORMAT_ERROR,
                            null,
                            "Notification channel has no 'type'");
                }
                // The match is exact and case-sensitive, so a type of "Email" falls to the
                // invalid-type branch.
                if(channel.getType().equals(NOTIFICATION_CHANNEL_EMAIL)) {
                    // The channel's untyped config is converted into an SMTPRequest. A null result
                    // is reported as an invalid email entry rather than passed to the provider.
                    SMTPRequest emailConf = jsonMapper.convertValue(channel.getConfig(), SMTPRequest.class);
                    if (emailConf == null) {
                        throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                                ErrorBody.ErrorCode.JSON_FORMAT_ERROR,
                                null,
                                "Notification channel 'email' has invalid entry");
                    }
                    smtpProvider.updateConfig(emailConf);
                }
                else {
                    // Any type other than "email" rejects the rest of the request, though earlier
                    // channels have already been applied.
                    throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                            ErrorBody.ErrorCode.JSON_FORMAT_ERROR,
                            null,
                            "Notification channel has invalid type");
                }
            }
        }
        catch (ApiProvidersException apiEx) {
            // Rethrown as is so the specific messages above, and provider errors, keep their code
            // and text. Without this clause the catch-all below would replace them with a generic
            // BAD_REQUEST.
            throw apiEx;
        }
        catch (IllegalArgumentException ex) {
            // Conversion and argument errors land here, and the client message gets the root cause
            // text appended.
            logger.error("Notifications API - update config error: " + ex.getMessage());
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    "Cannot process API request:" + ExceptionUtils.getRootCauseMessage(ex));
        }
        catch (Exception ex) {
            // Any other exception is logged, but the client only sees the generic message.
            logger.error("Notifications API - update config error: " + ex.getMessage());
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    "Cannot process API request");
        }
        // Reached only after every channel was applied without an exception, and it answers with
        // an empty success.
        return ok();
    }

    /**
     * Same as updateConfig, and it keeps the EDIT restriction so the old route cannot be used to
     * bypass it.
     */
    @LifeCycle.Deprecated
    @Authentication.Restriction(permission = "SMTP_CONFIG", access = Capability.Access.EDIT)
    public Result updateConfigDeprecated(Http.Request request) throws ApiProvidersException {
        return updateConfig(request);
    }

    /**
     * Request and response body shape: a single "channels" list of NotificationChannel entries,
     * used both for reading and for parsing updates.
     */
    private static class NotifChannels implements Serializable {
        private static final long serialVersionUID = -2586416626430569343L;

        public NotifChannels() {
        }

        /**
         * Starts as an empty list, so a freshly built instance reports size 0 rather than null.
         */
        private ArrayList<NotificationChannel> channels = new ArrayList<>();


        public ArrayList<NotificationChannel> getChannels() {
            return channels;
        }

        /**
         * Stores the given list itself, so later changes to that list show through this object.
         */
        public void setChannels(ArrayList<NotificationChannel> channels) {
            this.channels = channels;
        }

    }
}
