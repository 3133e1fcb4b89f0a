// Stand-in for the product's outside configuration library: a cluster membership that can't be read.
package com.vmware.loginsight.config.distributed;

public class DistributedConfigException extends Exception {
    public DistributedConfigException(String message) {
        super(message);
    }
}
