package com.vmware.loginsight.api.providers.forwarding;

/**
 * A stored cloud forwarder as clients see it.
 */
public class CloudForwarderConfigResponse extends CloudConfig {
}
