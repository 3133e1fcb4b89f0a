package com.vmware.loginsight.api;

/**
 * A request of ApiClient failed: the node answered with a status that is not a success, or could
 * not be reached (BAD_GATEWAY).
 */
public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
