package com.vmware.loginsight.api.providers.deployment;

/**
 * The body of POST /api/v{1,2}/deployment/join: the master node this node joins.
 */
public class JoinClusterRequest {
    public String masterFQDN;
}
