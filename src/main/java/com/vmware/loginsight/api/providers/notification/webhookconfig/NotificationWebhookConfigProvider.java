/*
 * Holds named webhooks in memory under random ids, the system notification URLs in
 * NotificationConfig, and a test post. Each webhook passes through validate, which normalizes
 * contentType in place and gathers all field errors into one 400 answer, before it is stored;
 * stored entries leave only as copy() results. The webhook map is touched only in methods or
 * blocks synchronized on this instance. Deleting consults the registered AlertLookup, which also
 * answers getWebhookAlerts.
 */
package com.vmware.loginsight.api.providers.notification.webhookconfig;

import com.vmware.loginsight.api.errors.CommonErrors;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.SuccessBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.config.NotificationConfig;
import com.vmware.loginsight.rbac.RBACUser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The webhooks alerts are posted to (kept here, by id), the URLs system notifications are posted
 * to (the configuration's NotificationConfig section), and a test post to a webhook's URLs.
 */
public class NotificationWebhookConfigProvider {
    /**
     * Tells which alerts send to a webhook. The alert store registers one with setAlertLookup;
     * until it does, no alert uses any webhook.
     */
    public interface AlertLookup {
        /**
         * The list's size decides whether a delete needs force, and getWebhookAlerts returns the
         * list itself.
         */
        List<?> alertsUsingWebhook(UUID webhookId);
    }

    private static final NotificationWebhookConfigProvider instance = new NotificationWebhookConfigProvider();
    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    private static final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
    /**
     * volatile so a lookup set on one thread is seen by later calls on any other; the default
     * finds no alerts.
     */
    private static volatile AlertLookup alertLookup = webhookId -> Collections.emptyList();

    /**
     * Insertion order, so getAllWebhookConfigs lists webhooks oldest first; nothing in this class
     * writes them to the configuration.
     */
    private final Map<UUID, NotificationWebhookConfigRequest> webhooks = new LinkedHashMap<>();
    private final AuditLogger auditLogger = new AuditLogger();

    public static NotificationWebhookConfigProvider getInstance() {
        return instance;
    }

    public static void setAlertLookup(AlertLookup lookup) {
        alertLookup = lookup;
    }

    public void createWebhookConfig(NotificationWebhookConfigRequest request, RBACUser user) throws ApiProvidersException {
        // Validation, which also fixes the content type on the caller's object, and the copy run
        // outside the lock; only the insert needs it.
        NotificationWebhookConfigRequest webhook = validate(request, true).copy();
        // Any id in the request is replaced by a new random one.
        webhook.id = UUID.randomUUID();
        synchronized (this) {
            webhooks.put(webhook.id, webhook);
        }
        auditLogger.logAudit("Created webhook " + webhook.id + " (" + webhook.name + ") posting to " + webhook.urls, user);
    }

    public synchronized List<NotificationWebhookConfigRequest> getAllWebhookConfigs() {
        List<NotificationWebhookConfigRequest> all = new ArrayList<>();
        // Callers get copies, so changing a returned webhook does not change the stored one.
        webhooks.values().forEach(webhook -> all.add(webhook.copy()));
        return all;
    }

    public synchronized NotificationWebhookConfigRequest getWebhook(UUID webhookId) throws ApiProvidersException {
        return find(webhookId).copy();
    }

    /** Changes the fields the request sets. */
    public synchronized NotificationWebhookConfigRequest editWebhookConfig(NotificationWebhookConfigRequest request, UUID webhookId,
            RBACUser user) throws ApiProvidersException {
        // Changes go to a copy, so when validate below throws the stored webhook stays as it was.
        NotificationWebhookConfigRequest webhook = find(webhookId).copy();
        if (request != null) {
            if (request.name != null) webhook.name = request.name;
            if (request.urls != null) webhook.urls = request.urls;
            if (request.contentType != null) webhook.contentType = request.contentType;
            if (request.payload != null) webhook.payload = request.payload;
        }
        // The name is checked again as required; the id is kept.
        webhooks.put(webhookId, validate(webhook, true));
        auditLogger.logAudit("Changed webhook " + webhookId, user);
        return webhook.copy();
    }

    /** Refuses while alerts still post to the webhook, unless forced. */
    public synchronized void deleteWebhookConfig(UUID webhookId, RBACUser user, boolean force) throws ApiProvidersException {
        // An unknown id fails with 404 before the alert store is asked.
        find(webhookId);
        int alerts = alertLookup.alertsUsingWebhook(webhookId).size();
        // With 3 alerts and force false this is a 409 saying "3 alert(s) use this webhook"; with
        // force the webhook goes and the audit notes the 3 alerts.
        if (alerts > 0 && !force) {
            throw new ApiProvidersException(HttpResponseCode.CONFLICT, alerts
                + " alert(s) use this webhook; delete it with force=true to remove it anyway.");
        }
        webhooks.remove(webhookId);
        auditLogger.logAudit("Deleted webhook " + webhookId + (alerts > 0 ? ", used by " + alerts + " alert(s)" : ""), user);
    }

    public List<?> getWebhookAlerts(UUID webhookId) throws ApiProvidersException {
        // Called only for its 404 on an unknown id; the lookup then runs outside the lock.
        getWebhook(webhookId);
        return alertLookup.alertsUsingWebhook(webhookId);
    }

    /** The URLs system notifications are posted to. */
    public NotificationWebhookConfigRequest getWebhookConfig() throws ApiProvidersException {
        NotificationWebhookConfigRequest config = new NotificationWebhookConfigRequest();
        config.urls = ApiProvidersHelper.loadConfig(NotificationConfig.class).webhookUrls;
        return config;
    }

    /** Replaces the system notification URLs; an empty list stops the posts. */
    public synchronized void setWebhookConfig(NotificationWebhookConfigRequest request, RBACUser user) throws ApiProvidersException {
        // named is false, so no name is needed; the URLs must still all be http or https with a
        // host.
        validate(request, false);
        NotificationConfig config = ApiProvidersHelper.loadConfig(NotificationConfig.class);
        config.webhookUrls = request.urls;
        ApiProvidersHelper.saveConfig(config);
        auditLogger.logAudit("Set the system notification webhook URLs to " + request.urls, user);
    }

    /** Posts a test alert to each URL of the request; every one must answer 2xx. */
    public SuccessBody sendTestAlert(NotificationWebhookConfigRequest request, RBACUser user) throws ApiProvidersException {
        validate(request, false);
        // Checked separately, since with no URLs there would be nothing to test.
        if (request.urls.isEmpty()) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                Collections.singletonMap("urls", CommonErrors.FieldErrors.FIELD_REQUIRED), "Invalid webhook configuration.");
        }
        // Tested after validate has upper-cased the type, so "xml" picks XML too.
        boolean xml = "XML".equals(request.contentType);
        String message = "This is a test alert sent by " + (user == null ? "the log server" : user.getUser().getUserName()) + ".";
        // A given payload is sent untouched; otherwise a small alert is built in the chosen
        // format, with Instant.now() in ISO-8601 form.
        String payload = request.payload != null ? request.payload : xml
            ? "<alert><alertName>Test alert</alertName><message>" + message + "</message><timestamp>" + Instant.now() + "</timestamp></alert>"
            : "{\"alertName\":\"Test alert\",\"message\":\"" + message + "\",\"timestamp\":\"" + Instant.now() + "\"}";
        // URLs are posted in order and the first failure ends the test with 502, so URLs before it
        // have already had the post.
        for (String url : request.urls) {
            String failure;
            try {
                // URI.create cannot fail here, as validate already parsed each URL with new URI;
                // the answer body is discarded and only the status counts.
                int status = httpClient.send(HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT)
                    .header("Content-Type", xml ? "application/xml" : "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(payload)).build(), HttpResponse.BodyHandlers.discarding()).statusCode();
                failure = status / 100 == 2 ? null : "answered HTTP " + status;
            } catch (IOException e) {
                // When the exception has no message its toString, which names its class, is used.
                failure = e.getMessage() != null ? e.getMessage() : e.toString();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                failure = "interrupted";
            }
            if (failure != null) {
                throw new ApiProvidersException(HttpResponseCode.BAD_GATEWAY, "Test alert to " + url + " failed: " + failure);
            }
        }
        return new SuccessBody("Test alert sent to " + request.urls.size() + " URL(s).");
    }

    /**
     * Returns the stored object itself, so callers that hand it out copy it first.
     */
    private NotificationWebhookConfigRequest find(UUID webhookId) throws ApiProvidersException {
        NotificationWebhookConfigRequest webhook = webhooks.get(webhookId);
        if (webhook == null) {
            throw new ApiProvidersException(HttpResponseCode.NOT_FOUND, "No webhook with id " + webhookId + ".");
        }
        return webhook;
    }

    /** Checks the URLs (and for a stored webhook its name) and normalizes the content type. */
    private static NotificationWebhookConfigRequest validate(NotificationWebhookConfigRequest request, boolean named)
            throws ApiProvidersException {
        if (request == null) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, "A webhook configuration is required.");
        }
        // A TreeMap sorts the error fields by name, so contentType, name and urls come out in that
        // order.
        Map<String, CommonErrors.FieldErrors> errors = new TreeMap<>(new ValidationErrors().required("urls").validate(request).getErrors());
        if (named) {
            errors.putAll(new ValidationErrors().required("name").validate(request).getErrors());
        }
        // Every URL is checked and any bad one marks urls as out of range; the loop does not run
        // when urls is missing.
        for (int i = 0; request.urls != null && i < request.urls.size(); i++) {
            if (!isHttpUrl(request.urls.get(i))) {
                errors.put("urls", CommonErrors.FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE);
            }
        }
        // Missing means JSON; otherwise trimmed and upper-cased in the root locale, so " xml "
        // becomes XML. The request is changed even when validation then fails.
        request.contentType = request.contentType == null ? "JSON" : request.contentType.trim().toUpperCase(Locale.ROOT);
        if (!request.contentType.equals("JSON") && !request.contentType.equals("XML")) {
            errors.put("contentType", CommonErrors.FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE);
        }
        if (!errors.isEmpty()) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR, errors,
                "Invalid webhook configuration.");
        }
        return request;
    }

    /**
     * Needs scheme http or https in any case plus a host: other schemes and host-less forms such
     * as "mailto:" fail, and null or unparseable text fails through the caught exception.
     */
    private static boolean isHttpUrl(String url) {
        try {
            URI uri = new URI(url);
            return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) && uri.getHost() != null;
        } catch (Exception e) {
            return false;
        }
    }
}
