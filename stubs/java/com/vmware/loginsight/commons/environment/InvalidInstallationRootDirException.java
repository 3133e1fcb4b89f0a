// Stand-in for the product's outside environment library: an installation folder that can't be used.
package com.vmware.loginsight.commons.environment;

public class InvalidInstallationRootDirException extends Exception {
    public InvalidInstallationRootDirException(String message) {
        super(message);
    }
}
