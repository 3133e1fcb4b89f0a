package com.vmware.loginsight.api.providers.notification.config;

/**
 * When to warn that the storage holds less than dataInterval intervalUnits of data before old data
 * is retired. Fields left out keep their values.
 */
public class RetentionThresholdRequest {
    public Boolean sendNotification;
    public Integer dataInterval;
    /** DAYS, WEEKS or MONTHS. */
    public String intervalUnit;
}
