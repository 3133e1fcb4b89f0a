package com.vmware.loginsight.api;

import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.ConfigWriter;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.LoadBalancerConfig;
import com.vmware.loginsight.config.MissingConfigurationException;

import java.io.Reader;
import java.util.Collections;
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

    public DistributedConfig getDistributedConfig() {
        return ConfigReader.getConfigSection(DistributedConfig.class);
    }

    public LoadBalancerConfig getLoadBalancerConfig() {
        return ConfigReader.getConfigSection(LoadBalancerConfig.class);
    }

    /** A copy of the current section of that class, or its defaults when none is set. */
    public <T> T getConfiguration(Class<T> sectionClass) throws MissingConfigurationException {
        try {
            return ConfigReader.getConfigSection(sectionClass);
        } catch (IllegalStateException e) {
            throw new MissingConfigurationException(e.getMessage());
        }
    }

    /** Copies of every current section, read back from the XML they are written as. */
    public List<IConfigSectionHandler> getCurrentConfigurations() {
        try {
            return ConfigReader.readConfigSections(ConfigWriter.generateConfigXml(Collections.emptyList(), (Reader) null, true));
        } catch (Exception e) {
            throw new IllegalStateException("Unable to read the configuration", e);
        }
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
