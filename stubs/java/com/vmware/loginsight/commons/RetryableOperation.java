// Stand-in for the product's outside commons library: runs an operation again after a failure,
// a set number of times with a pause between tries.
package com.vmware.loginsight.commons;

public abstract class RetryableOperation<T> {
    private final String name;
    private final int retryCount;
    private final long retryDelayMillis;
    private Exception lastFailure;

    /** Every try failed; the last failure is the cause. */
    public static class RetryableOperationException extends Exception {
        public RetryableOperationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public RetryableOperation(String name, int retryCount, long retryDelayMillis) {
        this.name = name;
        this.retryCount = retryCount;
        this.retryDelayMillis = retryDelayMillis;
    }

    protected abstract T call() throws Exception;

    /** Records the failure so the loop tries again; a subclass may throw to stop at once. */
    protected void handleException(Exception e) throws Exception {
        lastFailure = e;
    }

    public T run() throws Exception {
        for (int attempt = 1; attempt <= retryCount; attempt++) {
            try {
                return call();
            } catch (Exception e) {
                handleException(e);
            }
            if (attempt < retryCount) {
                Thread.sleep(retryDelayMillis);
            }
        }
        throw new RetryableOperationException("Unable to " + name + " after " + retryCount + " tries", lastFailure);
    }
}
