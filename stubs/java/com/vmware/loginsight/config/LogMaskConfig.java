// Stand-in for the product's outside configuration library: the log mask section, the rules by
// which the daemon replaces what a pattern matches in an event's field before it is stored.
package com.vmware.loginsight.config;

import java.util.ArrayList;
import java.util.List;

public class LogMaskConfig implements IConfigSectionHandler {
    private List<Mask> masks = new ArrayList<>();

    /** Replaces every match of pattern (a regular expression) in the field with replacement. */
    public static class Mask extends ConfigRule {
        public String field = "text";
        public String pattern;
        public String replacement = "****";
    }

    public List<Mask> getMasks() {
        return masks;
    }
}
