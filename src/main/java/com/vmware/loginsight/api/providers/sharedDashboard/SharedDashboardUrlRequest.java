package com.vmware.loginsight.api.providers.sharedDashboard;

import java.util.UUID;

/**
 * The body of a create or update: the dashboard URL to share, a name for it and its owner. On an
 * update, the fields left out keep their value.
 */
public class SharedDashboardUrlRequest {
    public String url;
    public String name;
    public UUID ownerId;

    public UUID getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(UUID ownerId) {
        this.ownerId = ownerId;
    }
}
