/*
 * Wraps a stored log provider in a fixed view for the API. NSXProvider builds one from the stored
 * entry after each add or edit, and for each read.
 */
package com.vmware.loginsight.api.providers.nsx;

import com.vmware.loginsight.config.NSXConfig;

/**
 * A log provider as the API shows it.
 */
public class LogProviderResponse {
    private final String id;
    private final String name;
    private final String target;
    private final int port;
    private final String protocol;
    private final String level;

    LogProviderResponse(NSXConfig.LogProvider provider) {
        this.id = provider.id;
        this.name = provider.name;
        this.target = provider.target;
        this.port = provider.port;
        this.protocol = provider.protocol;
        this.level = provider.level;
    }
}
