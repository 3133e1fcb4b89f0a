package com.vmware.loginsight.api.providers.cloudChannel;

import com.vmware.loginsight.api.providers.forwarding.CloudConfigProvider;

/**
 * Keeps the channels to cloud services (the endpoints cloud integration talks to).
 */
public class CloudChannelsProvider extends CloudConfigProvider<CloudChannelRequest, CloudChannelConfigResponse> {
    private static final CloudChannelsProvider instance = new CloudChannelsProvider();

    private CloudChannelsProvider() {
        super("cloud channel", CloudChannelConfigResponse::new);
    }

    public static CloudChannelsProvider getInstance() {
        return instance;
    }
}
