package com.vmware.loginsight.api;

/**
 * The body of POST /api/v1/sessions. provider is the name of an AuthenticationProvider; without
 * one the caller signs in locally.
 */
public class SessionRequest {
    public String username;
    public String password;
    public String provider;
}
