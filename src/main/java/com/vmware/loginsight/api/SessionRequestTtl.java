package com.vmware.loginsight.api;

/**
 * The body of POST /api/v2/sessions-ttl: a sign-in with the session's lifetime in seconds.
 */
public class SessionRequestTtl extends SessionRequest {
    public long ttl;
}
