// Stand-in for the product's system alert: a title and body to send to the notification channels
// configured when it was made.
package com.vmware.loginsight.notifications;

import java.util.List;

public class SystemAlert {
    final List<String> channels;
    final String title;
    final String body;
    /** Whether the alert also goes to the product's own alert history. */
    final boolean recorded;

    private SystemAlert(List<String> channels, String title, String body, boolean recorded) {
        this.channels = channels;
        this.title = title;
        this.body = body;
        this.recorded = recorded;
    }

    public static SystemAlert createFromConfiguration(List<String> channels, String title, String body, boolean recorded) {
        return new SystemAlert(channels, title, body, recorded);
    }
}
