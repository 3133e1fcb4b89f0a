package com.vmware.loginsight.api.providers.forwarding;

/**
 * Keeps the forwarders that send events to a cloud log service.
 */
public class CloudForwardersProvider extends CloudConfigProvider<CloudForwarderRequest, CloudForwarderConfigResponse> {
    private static final CloudForwardersProvider instance = new CloudForwardersProvider();

    private CloudForwardersProvider() {
        super("cloud forwarder", CloudForwarderConfigResponse::new);
    }

    public static CloudForwardersProvider getInstance() {
        return instance;
    }
}
