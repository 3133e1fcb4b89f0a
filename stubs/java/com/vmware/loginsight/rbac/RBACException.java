// Stand-in for the product's outside RBAC library: an access control change that could not be made.
package com.vmware.loginsight.rbac;

public class RBACException extends Exception {
    public RBACException(String message) {
        super(message);
    }
}
