// Stand-in for the product's outside configuration library: a configuration that can't be applied.
package com.vmware.loginsight.config;

public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }
}
