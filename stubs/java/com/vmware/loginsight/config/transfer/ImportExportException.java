// Stand-in for the product's outside configuration library: a configuration export or import
// failed.
package com.vmware.loginsight.config.transfer;

public class ImportExportException extends Exception {
    public ImportExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
