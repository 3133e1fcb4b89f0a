// Stand-in for the product's outside environment library: the installation directory is missing
// or can't be used.
package com.vmware.loginsight.commons.environment;

public class InvalidApplicationDirException extends Exception {
    public InvalidApplicationDirException(String message, Throwable cause) {
        super(message, cause);
    }
}
