package com.vmware.loginsight.api.providers.upgrade;

/**
 * Why an upgrade request was refused, in the error details.
 */
public enum UpgradeError {
    NO_UPGRADE_IN_PROGRESS, MALFORMED_URL, CANCELLED, STARTED
}
