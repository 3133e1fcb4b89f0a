package com.vmware.loginsight.api.providers.ad;

/**
 * The Active Directory settings: whether sign-in through it is enabled, its domain, the account to
 * bind with, and the domain controller (host, by default the domain's own name, and port, by
 * default 389 or 636 with SSL). Read back without the password.
 */
public class ADConfigRequest {
    public Boolean enableAD;
    public String domain;
    public String username;
    public String password;
    public String host;
    public Integer port;
    public Boolean useSSL;
}
