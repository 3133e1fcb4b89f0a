package com.vmware.loginsight.api.providers.vsphere;

/**
 * Turns syslog forwarding to this server on or off for one ESXi host of a vCenter Server.
 */
public class ConfigureEsxiRequest extends ConfigureAllEsxiRequest {
    String esxiHost;

    public void setEsxiHost(String esxiHost) {
        this.esxiHost = esxiHost;
    }
}
