// Stand-in for the product's service host, which runs the API server inside the daemon: gives the
// API server its configuration section.
package com.vmware.loginsight.daemon.shared;

import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.config.ConfigReader;

public class APIServiceController {
    private static final APIServiceController serviceInstance = new APIServiceController();

    public static APIServiceController getServiceInstance() {
        return serviceInstance;
    }

    public ApiServerConfig getServerConfig() {
        return ConfigReader.getConfigSection(ApiServerConfig.class);
    }
}
