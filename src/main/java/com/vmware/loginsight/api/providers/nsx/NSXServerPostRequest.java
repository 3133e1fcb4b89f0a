package com.vmware.loginsight.api.providers.nsx;

/**
 * An NSX Manager and the account to reach it with.
 */
public class NSXServerPostRequest {
    String hostname;
    /** HTTPS port; 443 when not given. */
    Integer port;
    String username;
    String password;
}
