package com.vmware.loginsight.api.providers.cloudChannel;

import com.vmware.loginsight.api.providers.forwarding.CloudConfig;

/**
 * A stored cloud channel as clients see it.
 */
public class CloudChannelConfigResponse extends CloudConfig {
}
