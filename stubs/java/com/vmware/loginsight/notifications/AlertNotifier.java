// Stand-in for the product's alert notifier: the one channel configured here is the server log, so
// a system alert is written there (at WARN). It never blocks or throws, as callers on request
// threads rely on.
package com.vmware.loginsight.notifications;

import com.vmware.loginsight.lib.CustomLogger;

import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.Logger;

public class AlertNotifier {
    private static final Logger logger = CustomLogger.getLogger(AlertNotifier.class);
    private static final AlertNotifier instance = new AlertNotifier();

    public static AlertNotifier getSharedInstance() {
        return instance;
    }

    /** The channels alerts go to now. */
    public List<String> currentConfigurations() {
        return Collections.singletonList("log");
    }

    public void sendAlertNotification(SystemAlert alert) {
        if (alert.channels.contains("log")) {
            logger.warn("System alert: " + alert.title + ": " + alert.body);
        }
    }
}
