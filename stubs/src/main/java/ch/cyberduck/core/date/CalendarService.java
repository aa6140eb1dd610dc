/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.date;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Dates cut to a precision in a time zone
 */
public class CalendarService {

    private final TimeZone zone;

    public CalendarService(final TimeZone zone) {
        this.zone = zone;
    }

    /**
     * @return The date with the parts finer than the precision cleared
     */
    public Date asDate(final long millis, final Instant precision) {
        final Calendar calendar = Calendar.getInstance(zone);
        calendar.setTimeInMillis(millis);
        switch(precision) {
            case SECOND:
                calendar.clear(Calendar.MILLISECOND);
                break;
        }
        return calendar.getTime();
    }
}
