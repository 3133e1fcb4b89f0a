// Stand-in for the product's outside database library: tells which user directories are in use.
package com.vmware.loginsight.database.dao;

import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.config.ConfigReader;

import java.util.LinkedHashSet;
import java.util.Set;

public class DirectoryManager {
    private static final DirectoryManager instance = new DirectoryManager();

    public static DirectoryManager getInstance() {
        return instance;
    }

    /** The names of the enabled directories: the local one always, AD and vIDM when configured. */
    public Set<String> makeDirectoryProviders() {
        AuthenticationConfig config = ConfigReader.getConfigSection(AuthenticationConfig.class);
        Set<String> providers = new LinkedHashSet<>();
        providers.add(RBACUserDAO.LOCAL);
        if (config.isAdEnabled()) {
            providers.add("ActiveDirectory");
        }
        if (config.isVidmEnabled()) {
            providers.add("vIDM");
        }
        return providers;
    }
}
