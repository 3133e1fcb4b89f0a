// Stand-in for the product's outside configuration library: a section that can't be had.
package com.vmware.loginsight.config;

public class MissingConfigurationException extends Exception {
    public MissingConfigurationException(String message) {
        super(message);
    }
}
