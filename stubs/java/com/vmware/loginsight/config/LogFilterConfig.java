// Stand-in for the product's outside configuration library: the log filter section, the rules by
// which the daemon drops incoming events before they are stored.
package com.vmware.loginsight.config;

import java.util.ArrayList;
import java.util.List;

public class LogFilterConfig implements IConfigSectionHandler {
    private List<Filter> filters = new ArrayList<>();

    /** Drops an event whose field relates to value by operator (CONTAINS, NOT_CONTAINS, EQUALS, MATCHES). */
    public static class Filter extends ConfigRule {
        public String field = "text";
        public String operator;
        public String value;
    }

    public List<Filter> getFilters() {
        return filters;
    }
}
