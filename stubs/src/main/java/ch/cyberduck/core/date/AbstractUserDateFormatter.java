/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.date;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates formatted for the user in a time zone and the default locale. Natural formats say "Today" or "Yesterday"
 * instead of the date.
 */
public abstract class AbstractUserDateFormatter {

    private final ZoneId zone;

    protected AbstractUserDateFormatter() {
        this(TimeZone.getDefault().getID());
    }

    /**
     * @param timezone Time zone identifier
     */
    protected AbstractUserDateFormatter(final String timezone) {
        this.zone = TimeZone.getTimeZone(timezone).toZoneId();
    }

    private String format(final long millis, final FormatStyle style, final boolean natural) {
        final ZonedDateTime date = Instant.ofEpochMilli(millis).atZone(zone);
        if(natural) {
            final LocalDate today = LocalDate.now(zone);
            final String time = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(Locale.getDefault()).format(date);
            if(date.toLocalDate().equals(today)) {
                return String.format("Today %s", time);
            }
            if(date.toLocalDate().equals(today.minusDays(1))) {
                return String.format("Yesterday %s", time);
            }
        }
        final FormatStyle dateStyle = style;
        final FormatStyle timeStyle = style == FormatStyle.SHORT ? FormatStyle.SHORT : FormatStyle.MEDIUM;
        return DateTimeFormatter.ofLocalizedDateTime(dateStyle, timeStyle).withLocale(Locale.getDefault()).format(date);
    }

    public String getShortFormat(final long millis) {
        return this.getShortFormat(millis, false);
    }

    public String getShortFormat(final long millis, final boolean natural) {
        return this.format(millis, FormatStyle.SHORT, natural);
    }

    public String getMediumFormat(final long millis) {
        return this.getMediumFormat(millis, false);
    }

    public String getMediumFormat(final long millis, final boolean natural) {
        return this.format(millis, FormatStyle.MEDIUM, natural);
    }

    public String getLongFormat(final long millis) {
        return this.getLongFormat(millis, false);
    }

    public String getLongFormat(final long millis, final boolean natural) {
        return this.format(millis, FormatStyle.LONG, natural);
    }
}
