// Stand-in for what the log export service's Thrift replies share: success, or the error.
package com.vmware.loginsight.logexport;

public class ServiceResponse {
    private final String error;

    ServiceResponse(String error) {
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public String getError() {
        return error;
    }
}
