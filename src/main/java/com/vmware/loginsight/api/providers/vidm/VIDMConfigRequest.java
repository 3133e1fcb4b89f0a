package com.vmware.loginsight.api.providers.vidm;

/**
 * The vIDM settings: whether sign-in through it is enabled, its host, port (443 by default) and
 * tenant, the account to sign in to it with, and whether its certificate is accepted though no
 * trusted authority signed it. Read back without the password.
 */
public class VIDMConfigRequest {
    public Boolean enabled;
    public String host;
    public Integer port;
    public String tenant;
    public String username;
    public String password;
    public Boolean acceptCert;
}
