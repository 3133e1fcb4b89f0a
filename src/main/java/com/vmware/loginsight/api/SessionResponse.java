package com.vmware.loginsight.api;

import java.util.UUID;

/**
 * A session: its user, its id (only when it is new) and its lifetime in seconds.
 */
public class SessionResponse {
    public UUID userId;
    public String sessionId;
    public long ttl;
}
