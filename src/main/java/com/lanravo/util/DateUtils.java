/*
 * Formats the current instant as an ISO-8601 UTC timestamp with milliseconds.
 */
package com.lanravo.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formatting for values sent to the server.
 */
public class DateUtils {

    /**
     * The current time in UTC with milliseconds, e.g. 2024-05-01T12:30:45.123Z.
     */
    public static String getPreciseUtcDatetimeAsString() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The Z in the pattern is a literal, so the zone must be forced to UTC here for that
        // suffix to be true.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
