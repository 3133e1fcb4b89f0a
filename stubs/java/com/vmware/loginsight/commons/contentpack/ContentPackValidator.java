// Stand-in for the product's outside content-pack library: the rules a pack's fields follow.
package com.vmware.loginsight.commons.contentpack;

import java.util.regex.Pattern;

public class ContentPackValidator {
    /** Dot-separated names of letters, digits, "_" and "-", starting with a letter: "org.example.web". */
    private static final Pattern NAMESPACE = Pattern.compile("[A-Za-z][A-Za-z0-9_-]*(\\.[A-Za-z0-9_-]+)*");

    public static boolean isValidNamespace(String namespace) {
        return namespace != null && namespace.length() <= 255 && NAMESPACE.matcher(namespace).matches();
    }
}
