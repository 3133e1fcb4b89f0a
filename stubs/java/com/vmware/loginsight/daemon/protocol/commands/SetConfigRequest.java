// Stand-in for the product's daemon Thrift structs: a new configuration for the daemon to apply.
package com.vmware.loginsight.daemon.protocol.commands;

public class SetConfigRequest {
    public String configBlob;
    public long configGeneration;

    public SetConfigRequest setConfigBlob(String configBlob) {
        this.configBlob = configBlob;
        return this;
    }

    public SetConfigRequest setConfigGeneration(long configGeneration) {
        this.configGeneration = configGeneration;
        return this;
    }
}
