// Stand-in for the product's daemon Thrift structs: the outcome of a setConfig call.
package com.vmware.loginsight.daemon.protocol.commands;

public class SetConfigResult {
    /** Why the configuration was refused; unset on success. */
    public String error;

    public boolean isSetError() {
        return error != null;
    }
}
