// Stand-in for the product's outside commons library: date and time constants.
package com.vmware.loginsight.commons;

import java.util.Locale;

public class DateTimeUtils {
    /** HTTP dates are written in English. */
    public static final Locale DEFAULT_API_DATE_LOCALE = Locale.US;
}
