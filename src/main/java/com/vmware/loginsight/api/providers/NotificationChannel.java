package com.vmware.loginsight.api.providers;

/**
 * One notification channel: its type ("email") and its settings. The settings are the channel's
 * response type on the way out and plain JSON values on the way in, converted by the caller.
 */
public class NotificationChannel {
    private String type;
    private Object config;

    public NotificationChannel() {
    }

    public NotificationChannel(String type, Object config) {
        this.type = type;
        this.config = config;
    }

    public String getType() {
        return type;
    }

    public Object getConfig() {
        return config;
    }
}
