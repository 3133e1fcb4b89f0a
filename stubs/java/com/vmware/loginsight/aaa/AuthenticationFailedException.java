// Stand-in for the product's outside authentication library: a refused sign-in.
package com.vmware.loginsight.aaa;

public class AuthenticationFailedException extends Exception {
    public AuthenticationFailedException(String message) {
        super(message);
    }
}
