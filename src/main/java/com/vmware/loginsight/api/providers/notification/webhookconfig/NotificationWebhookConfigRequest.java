package com.vmware.loginsight.api.providers.notification.webhookconfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A webhook: where alerts are posted (urls) and what is posted (contentType JSON or XML, and an
 * optional payload). One body type serves create, edit, the system notification URLs and the test;
 * the stored webhooks are of this type too, with their id.
 */
public class NotificationWebhookConfigRequest {
    UUID id;
    String name;
    List<String> urls;
    String contentType;
    String payload;

    /** Where the webhook posts to (alerts and reports deliver there). */
    public List<String> getUrls() {
        return urls;
    }

    NotificationWebhookConfigRequest copy() {
        NotificationWebhookConfigRequest copy = new NotificationWebhookConfigRequest();
        copy.id = id;
        copy.name = name;
        copy.urls = urls == null ? null : new ArrayList<>(urls);
        copy.contentType = contentType;
        copy.payload = payload;
        return copy;
    }
}
