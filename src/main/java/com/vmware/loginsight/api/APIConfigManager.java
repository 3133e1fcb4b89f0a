package com.vmware.loginsight.api;

import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.MissingConfigurationException;

import java.util.List;

/**
 * The API server's view of the current configuration sections.
 */
public class APIConfigManager {
    private static final APIConfigManager instance = new APIConfigManager();

    public static APIConfigManager getInstance() {
        return instance;
    }

    public ApiServerConfig getApiConfig() throws MissingConfigurationException {
        return ConfigReader.getConfigSection(ApiServerConfig.class);
    }

    public AuthenticationConfig getAuthenticationConfig() throws MissingConfigurationException {
        return ConfigReader.getConfigSection(AuthenticationConfig.class);
    }

    /** A copy of the current section of that class. */
    public <T> T getConfiguration(Class<T> sectionClass) throws MissingConfigurationException {
        return ConfigReader.getConfigSection(sectionClass);
    }

    /**
     * Makes the sections current in this process, without the daemon. Nothing here restarts, so
     * restart only tells whether the caller would have asked for one.
     */
    public void reconfigure(List<IConfigSectionHandler> configs, boolean restart) {
        for (IConfigSectionHandler config : configs) {
            ConfigReader.setConfigSection(config);
        }
    }
}
