/*
 * Validates log mask rules for the shared rule-handling base class and hands it the section's mask
 * list. Checks run in order and the first failure is thrown: field name, a non-empty pattern that
 * compiles, a pattern that cannot match empty text, then a replacement.
 */
package com.vmware.loginsight.api.providers.logMask;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ConfigRulesProvider;
import com.vmware.loginsight.config.LogMaskConfig;

import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/** The log mask rules, kept in the log mask configuration section that the daemon applies. */
public class LogMaskProvider extends ConfigRulesProvider<LogMaskConfig, LogMaskConfig.Mask> {
    private static final LogMaskProvider instance = new LogMaskProvider();

    private LogMaskProvider() {
        super(LogMaskConfig.class, LogMaskConfig.Mask.class, "log mask rule");
    }

    public static LogMaskProvider getInstance() {
        return instance;
    }

    @Override
    protected List<LogMaskConfig.Mask> rules(LogMaskConfig section) {
        return section.getMasks();
    }

    @Override
    protected void validate(LogMaskConfig.Mask rule) throws ApiProvidersException {
        checkFieldName(rule.field);
        if (rule.pattern == null || rule.pattern.isEmpty()) {
            throw invalid("pattern", "is required");
        }
        Pattern pattern;
        try {
            pattern = Pattern.compile(rule.pattern);
        } catch (PatternSyntaxException e) {
            throw invalid("pattern", "is not a regular expression: " + e.getDescription());
        }
        // A pattern that matches nothing but empty text would mask between every character.
        if (pattern.matcher("").matches()) {
            throw invalid("pattern", "must not match empty text");
        }
        // Only null is refused; an empty replacement passes, so matches can be replaced by
        // nothing.
        if (rule.replacement == null) {
            throw invalid("replacement", "is required");
        }
    }
}
