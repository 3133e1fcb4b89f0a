/*
 * Reads and replaces the list of addresses system notifications are mailed to in
 * NotificationConfig. setEmailConfig validates the whole list before taking a lock, stores the
 * trimmed addresses inside it, and writes an audit record after.
 */
package com.vmware.loginsight.api.providers.notification.emailconfig;

import com.vmware.loginsight.api.errors.CommonErrors;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.smtp.SMTPProvider;
import com.vmware.loginsight.config.NotificationConfig;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Who gets system notifications by e-mail, kept in the configuration's NotificationConfig section.
 */
public class NotificationEmailConfigProvider {
    private static final NotificationEmailConfigProvider instance = new NotificationEmailConfigProvider();

    public static NotificationEmailConfigProvider getInstance() {
        return instance;
    }

    public NotificationEmailConfigRequest getEmailConfig() throws ApiProvidersException {
        NotificationEmailConfigRequest response = new NotificationEmailConfigRequest();
        response.emails = ApiProvidersHelper.loadConfig(NotificationConfig.class).emails;
        return response;
    }

    /** Replaces the list; an empty one stops the mails. */
    public void setEmailConfig(NotificationEmailConfigRequest request, RBACUser user) throws ApiProvidersException {
        // A missing body or list is FIELD_REQUIRED; the loop's condition is then false at once, so
        // request.emails is never read on a null request.
        CommonErrors.FieldErrors error = request == null || request.emails == null ? CommonErrors.FieldErrors.FIELD_REQUIRED : null;
        // The loop stops at the first bad address; one error, under emails, is reported whatever
        // its index.
        for (int i = 0; error == null && i < request.emails.size(); i++) {
            String email = request.emails.get(i);
            // Addresses are checked after trimming, so " ops@host " passes and is stored as
            // "ops@host".
            if (email == null || !SMTPProvider.isEmailAddress(email.trim())) {
                error = CommonErrors.FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE;
            }
        }
        if (error != null) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                Collections.singletonMap("emails", error), "Invalid notification e-mail configuration.");
        }
        // Load, change and save happen under the lock so two replacements cannot interleave and
        // lose one.
        synchronized (this) {
            NotificationConfig config = ApiProvidersHelper.loadConfig(NotificationConfig.class);
            config.emails = new ArrayList<>();
            request.emails.forEach(email -> config.emails.add(email.trim()));
            ApiProvidersHelper.saveConfig(config);
        }
        // The audit text shows the list as sent, before trimming.
        new AuditLogger().logAudit("Set the system notification e-mails to " + request.emails, user);
    }
}
