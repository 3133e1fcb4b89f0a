package com.vmware.loginsight.api.providers.notification.emailconfig;

import java.util.List;

/**
 * The addresses system notifications are mailed to; also how they are read back.
 */
public class NotificationEmailConfigRequest {
    public List<String> emails;
}
