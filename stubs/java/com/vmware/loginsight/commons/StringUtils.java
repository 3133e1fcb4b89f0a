// Stand-in for the product's outside commons library: string helpers.
package com.vmware.loginsight.commons;

import java.util.List;

public class StringUtils {
    public static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean notEmpty(String s) {
        return !empty(s);
    }

    /** Joins the items with ",". */
    public static String join(List<String> items) {
        return String.join(",", items);
    }
}
