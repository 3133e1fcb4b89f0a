package com.vmware.loginsight.api.providers.forwarding;

/**
 * A forwarder to a cloud log service as a client sends it; the url is the service's ingestion URL.
 */
public class CloudForwarderRequest extends CloudConfigRequest {
}
