// Stand-in for the product's outside commons library: date and time constants.
package com.vmware.loginsight.commons;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class DateTimeUtils {
    /** HTTP dates are written in English. */
    public static final Locale DEFAULT_API_DATE_LOCALE = Locale.US;

    private static final DateTimeFormatter API_DATE_FORMAT =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z", DEFAULT_API_DATE_LOCALE).withZone(ZoneOffset.UTC);

    /** The time in UTC for people to read; null for 0 or less, which means "not yet". */
    public static String convertLongToFormattedDate(long millis) {
        return millis <= 0 ? null : API_DATE_FORMAT.format(Instant.ofEpochMilli(millis));
    }
}
