package com.vmware.loginsight.api.providers.sharedDashboard;

import java.util.UUID;

/**
 * A dashboard URL shared under a short name.
 */
public class SharedDashboardUrl {
    public String shortName;
    public String url;
    public String name;
    public UUID ownerId;
    /** When it was created, in milliseconds since the epoch. */
    public long createdTime;
}
