// Stand-in for the product's outside agents library: a new agent past the number the server takes.
package com.vmware.loginsight.agents;

public class TooManyAgentsException extends Exception {
    public TooManyAgentsException(String message) {
        super(message);
    }
}
