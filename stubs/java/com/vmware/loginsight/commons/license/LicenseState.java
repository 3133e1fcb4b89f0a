// Stand-in for the product's outside licence library: what the licence server says of one key.
package com.vmware.loginsight.commons.license;

import java.util.UUID;

public class LicenseState {
    public enum Status {
        VALID, INVALID
    }

    private final UUID id;
    private final String key;
    private final Status status;
    private final String message;

    public LicenseState(UUID id, String key, Status status, String message) {
        this.id = id;
        this.key = key;
        this.status = status;
        this.message = message;
    }

    public UUID getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
