package com.vmware.loginsight.api.providers.vsphere;

/**
 * Turns syslog forwarding to this server on or off for every ESXi host of a vCenter Server.
 */
public class ConfigureAllEsxiRequest {
    String vcHostname;
    boolean configure = true;
    /** udp, tcp or ssl; udp when not given. */
    String protocol;

    public void setVcHostname(String vcHostname) {
        this.vcHostname = vcHostname;
    }
}
