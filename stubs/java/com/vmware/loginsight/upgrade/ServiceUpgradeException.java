// Stand-in for the product's outside upgrade library: an upgrade whose result does not check out.
package com.vmware.loginsight.upgrade;

public class ServiceUpgradeException extends Exception {
    public ServiceUpgradeException(String message) {
        super(message);
    }
}
