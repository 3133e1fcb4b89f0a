// Stand-in for the product's outside configuration library: the webhooks notifications can be
// posted to, each with its id (which alerts and reports name) and its URL.
package com.vmware.loginsight.config;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class NotificationWebhookConfig implements IConfigSectionHandler {
    private List<Webhook> webhooks = new ArrayList<>();

    public static class Webhook {
        private UUID id;
        private String name = "";
        private String url = "";

        public UUID getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }

    public List<Webhook> getWebhooks() {
        return webhooks;
    }

    /** The webhook with that id, or null. */
    public Webhook getWebhook(UUID id) {
        return webhooks.stream().filter(w -> id.equals(w.id)).findFirst().orElse(null);
    }
}
