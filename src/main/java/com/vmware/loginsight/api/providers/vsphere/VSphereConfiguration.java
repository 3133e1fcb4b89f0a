package com.vmware.loginsight.api.providers.vsphere;

/**
 * A stored vCenter integration as the API shows it: the password is left out.
 */
public class VSphereConfiguration {
    String hostname;
    int port;
    String username;
    /** How many of its ESXi hosts forward their logs here. */
    int configuredEsxiHosts;
}
