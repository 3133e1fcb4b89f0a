package com.vmware.loginsight.api.providers.vsphere;

/**
 * An ESXi host that vCenter reports, and whether it forwards its syslog here.
 */
public class EsxiHost {
    String hostname;
    /** vCenter's id of the host. */
    String id;
    String connectionState;
    boolean configured;
    /** The syslog protocol, when configured. */
    String protocol;
}
