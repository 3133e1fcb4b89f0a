/*
 * Validates log filter rules for the shared rule-handling base class, which is given the section
 * class, the rule class and a label, and reads the rule list through rules. validate stops at the
 * first check that fails, so a request reports one field at a time: field name, operator, value,
 * then the regular expression for MATCHES.
 */
package com.vmware.loginsight.api.providers.logFilter;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ConfigRulesProvider;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.config.LogFilterConfig;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/** The log filter rules, kept in the log filter configuration section that the daemon applies. */
public class LogFilterProvider extends ConfigRulesProvider<LogFilterConfig, LogFilterConfig.Filter> {
    private static final LogFilterProvider instance = new LogFilterProvider();
    private static final List<String> OPERATORS = Arrays.asList("CONTAINS", "NOT_CONTAINS", "EQUALS", "MATCHES");

    private LogFilterProvider() {
        super(LogFilterConfig.class, LogFilterConfig.Filter.class, "log filter rule");
    }

    public static LogFilterProvider getInstance() {
        return instance;
    }

    @Override
    protected List<LogFilterConfig.Filter> rules(LogFilterConfig section) {
        return section.getFilters();
    }

    @Override
    protected void validate(LogFilterConfig.Filter rule) throws ApiProvidersException {
        checkFieldName(rule.field);
        // The operator must match exactly, in upper case; "contains" is refused.
        if (rule.operator == null || !OPERATORS.contains(rule.operator)) {
            throw invalid("operator", "must be one of " + OPERATORS);
        }
        if (StringUtils.empty(rule.value)) {
            throw invalid("value", "is required");
        }
        // Only MATCHES compiles the value, so a value such as "a(b" is accepted for CONTAINS but
        // refused here with the compiler's description.
        if ("MATCHES".equals(rule.operator)) {
            try {
                Pattern.compile(rule.value);
            } catch (PatternSyntaxException e) {
                throw invalid("value", "is not a regular expression: " + e.getDescription());
            }
        }
    }
}
