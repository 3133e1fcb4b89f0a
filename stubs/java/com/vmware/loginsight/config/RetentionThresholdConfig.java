// Stand-in for the product's outside configuration library: when the daemon sends a notification
// that the storage holds less than the given span of data before old data is retired.
package com.vmware.loginsight.config;

public class RetentionThresholdConfig implements IConfigSectionHandler {
    public boolean sendNotification = true;
    public int dataInterval = 1;
    /** DAYS, WEEKS or MONTHS. */
    public String intervalUnit = "WEEKS";
}
