package com.vmware.loginsight.api;

/**
 * The directories a user signs in through.
 */
public enum AuthenticationProvider {
    LOCAL("Local"), AD("ActiveDirectory"), VIDM("vIDM");

    private final String name;

    AuthenticationProvider(String name) {
        this.name = name;
    }

    /** The name a caller sends as the provider of its sign-in. */
    public String getName() {
        return name;
    }
}
