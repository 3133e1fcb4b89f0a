package com.vmware.loginsight.api.providers.deployment;

/**
 * The body of POST /api/v{1,2}/deployment/approve: the worker to admit, with the token its join
 * gave it (a new one when none is given).
 */
public class ApproveWorkerRequest {
    public String workerAddress;
    public String workerToken;
}
