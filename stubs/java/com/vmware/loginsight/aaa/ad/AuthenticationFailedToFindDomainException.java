// Stand-in for the product's outside authentication library: an AD sign-in whose domain is unknown.
package com.vmware.loginsight.aaa.ad;

public class AuthenticationFailedToFindDomainException extends Exception {
    public AuthenticationFailedToFindDomainException(String message) {
        super(message);
    }
}
