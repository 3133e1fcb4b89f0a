package com.vmware.loginsight.api.providers.vrops;

/**
 * The configured vROps integration, without its password.
 */
public class VRopsResponse {
    String hostname;
    int port;
    String username;
    boolean enabled;
}
