package com.vmware.loginsight.api.providers.vsphere;

/**
 * A vCenter Server to integrate with: where it is and the account to read its ESXi hosts with.
 * On update a missing field keeps the stored value.
 */
public class VSphereRequest {
    String hostname;
    /** HTTPS port; 443 when not given. */
    Integer port;
    String username;
    String password;
}
