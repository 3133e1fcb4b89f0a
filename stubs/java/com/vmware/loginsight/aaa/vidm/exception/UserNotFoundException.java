// Stand-in for the product's outside authentication library: a vIDM user that was not imported.
package com.vmware.loginsight.aaa.vidm.exception;

public class UserNotFoundException extends Exception {
    public UserNotFoundException(String message) {
        super(message);
    }
}
