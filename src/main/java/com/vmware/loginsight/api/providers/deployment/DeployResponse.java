package com.vmware.loginsight.api.providers.deployment;

/**
 * A joining node's answer: the token the master's administrator approves it by.
 */
public class DeployResponse {
    public String workerToken;
    public String masterFQDN;
}
