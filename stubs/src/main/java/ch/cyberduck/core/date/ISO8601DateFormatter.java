/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.date;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * ISO 8601 dates. A date or date and time without offset is taken as UTC.
 */
public class ISO8601DateFormatter {

    public Date parse(final String input) throws InvalidDateException {
        if(null == input) {
            throw new InvalidDateException("No date", null);
        }
        final String value = input.trim();
        try {
            return Date.from(OffsetDateTime.parse(value, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant());
        }
        catch(DateTimeParseException e) {
            // Try without offset
        }
        try {
            return Date.from(LocalDateTime.parse(value, DateTimeFormatter.ISO_LOCAL_DATE_TIME).toInstant(ZoneOffset.UTC));
        }
        catch(DateTimeParseException e) {
            // Try date only
        }
        try {
            return Date.from(LocalDate.parse(value, DateTimeFormatter.ISO_LOCAL_DATE).atStartOfDay().toInstant(ZoneOffset.UTC));
        }
        catch(DateTimeParseException e) {
            throw new InvalidDateException(String.format("Failure parsing date %s", input), e);
        }
    }
}
