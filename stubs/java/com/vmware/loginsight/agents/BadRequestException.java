// Stand-in for the product's outside agents library: a request the agent code refuses.
package com.vmware.loginsight.agents;

public class BadRequestException extends Exception {
    public BadRequestException(String message) {
        super(message);
    }
}
