// Stand-in for the product's daemon Thrift structs: the outcome of a setConfig call.
package com.vmware.loginsight.daemon.protocol.commands;

public class SetConfigResult {
    /** Why the configuration was refused; unset on success. */
    public String error;
    /** Whether the daemon must restart for the configuration to take effect. */
    public boolean restartRequired;

    public boolean isSetError() {
        return error != null;
    }

    public boolean isRestartRequired() {
        return restartRequired;
    }
}
