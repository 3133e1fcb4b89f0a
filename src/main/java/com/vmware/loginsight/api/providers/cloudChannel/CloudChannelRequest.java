package com.vmware.loginsight.api.providers.cloudChannel;

import com.vmware.loginsight.api.providers.forwarding.CloudConfigRequest;

/**
 * A channel to a cloud service as a client sends it; the url is the service's endpoint URL.
 */
public class CloudChannelRequest extends CloudConfigRequest {
}
