// Stand-in for the product's outside authentication library: what a caller signs in with.
package com.vmware.loginsight.aaa;

public class AuthenticationRequest {
    private final String username;
    private final String password;
    private final String provider;

    public AuthenticationRequest(String username, String password, String provider) {
        this.username = username;
        this.password = password;
        this.provider = provider;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getProvider() {
        return provider;
    }
}
