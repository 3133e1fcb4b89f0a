// Stand-in for the product's outside authentication library: a refused sign-in.
package com.vmware.loginsight.aaa;

public class UnavailableAuthenticationProviderException extends Exception {
    public UnavailableAuthenticationProviderException(String message) {
        super(message);
    }
}
