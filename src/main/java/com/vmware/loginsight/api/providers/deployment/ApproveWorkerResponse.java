package com.vmware.loginsight.api.providers.deployment;

/**
 * The worker admitted into the cluster.
 */
public class ApproveWorkerResponse {
    public String workerAddress;
    public String workerToken;
}
