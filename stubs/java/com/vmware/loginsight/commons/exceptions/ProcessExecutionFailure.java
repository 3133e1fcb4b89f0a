// Stand-in for the product's outside commons library: a tool of the installation that failed.
package com.vmware.loginsight.commons.exceptions;

public class ProcessExecutionFailure extends Exception {
    public ProcessExecutionFailure(String message) {
        super(message);
    }
}
