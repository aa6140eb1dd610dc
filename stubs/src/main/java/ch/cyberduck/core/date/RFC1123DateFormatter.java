/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.date;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

/**
 * RFC 1123 dates such as "Tue, 3 Jun 2008 11:05:30 GMT"
 */
public class RFC1123DateFormatter {

    public String format(final long millis, final TimeZone zone) {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(millis).atZone(zone.toZoneId()));
    }
}
