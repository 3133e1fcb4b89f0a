package com.vmware.loginsight.api.providers;

/**
 * A JSON answer that carries only a message: {"message": "..."}.
 */
public class SuccessBody {
    private final String message;

    public SuccessBody(String message) {
        this.message = message;
    }
}
