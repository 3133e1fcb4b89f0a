// Stand-in for the product's outside authentication library: a refused sign-in.
package com.vmware.loginsight.aaa;

public class UnknownAuthenticationProviderException extends Exception {
    public UnknownAuthenticationProviderException(String message) {
        super(message);
    }
}
