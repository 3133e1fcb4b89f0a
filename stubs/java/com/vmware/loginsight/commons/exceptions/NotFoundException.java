// Stand-in for the product's outside commons library: the object a call names does not exist.
package com.vmware.loginsight.commons.exceptions;

public class NotFoundException extends Exception {
    public NotFoundException(String message) {
        super(message);
    }
}
