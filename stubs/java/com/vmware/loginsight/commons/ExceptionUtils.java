// Stand-in for the product's outside commons library: facts about an exception's cause chain.
package com.vmware.loginsight.commons;

public class ExceptionUtils {
    /** "SimpleClassName: message" of the innermost cause (t itself when it has none). */
    public static String getRootCauseMessage(Throwable t) {
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root.getClass().getSimpleName() + ": " + root.getMessage();
    }
}
