package com.vmware.loginsight.api.providers.deployment;

/**
 * The body of POST /api/v{1,2}/deployment/new: the first administrator of a standalone node.
 */
public class DeployMasterRequest {
    public AdminUser user;

    public static class AdminUser {
        public String userName;
        public String password;
        public String email;
    }
}
