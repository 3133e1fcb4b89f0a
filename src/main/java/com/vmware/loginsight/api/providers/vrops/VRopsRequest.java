package com.vmware.loginsight.api.providers.vrops;

/**
 * The vROps server to integrate with and the account to reach it with. PATCH keeps
 * the stored value of a missing field.
 */
public class VRopsRequest {
    String hostname;
    /** HTTPS port; 443 when not given. */
    Integer port;
    String username;
    String password;
}
