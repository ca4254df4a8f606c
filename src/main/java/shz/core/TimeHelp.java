/*
 * Holds the shared date, date-time and time formats that the string converters parse with; the
 * private constructor throws, so the class is never instantiated.
 */
package shz.core;

import java.time.format.DateTimeFormatter;

public final class TimeHelp {
    private TimeHelp() {
        throw new IllegalStateException();
    }

    public static final DateTimeFormatter DATE_PATTERN = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    public static final DateTimeFormatter DATE_TIME_PATTERN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    public static final DateTimeFormatter TIME_PATTERN = DateTimeFormatter.ofPattern("HH:mm:ss");
}
