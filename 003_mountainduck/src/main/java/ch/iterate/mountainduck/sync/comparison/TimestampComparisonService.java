/*
 * Compares server and cached modification times, both reduced to whole seconds in UTC, to tell
 * which side changed later. A missing time on either side yields unknown; otherwise the result is
 * remote, local or equal.
 */
package ch.iterate.mountainduck.sync.comparison;

import ch.cyberduck.core.Attributes;
import ch.cyberduck.core.date.CalendarService;
import ch.cyberduck.core.date.Instant;
import ch.cyberduck.core.synchronization.Comparison;
import ch.cyberduck.core.synchronization.ComparisonService;

import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Check Attributes for modification timestamp to compare the synchronization status of files.
 */
public class TimestampComparisonService implements ComparisonService {
    private static final Logger log = LogManager.getLogger(TimestampComparisonService.class.getName());

    @Override
    public Comparison compare(final Attributes remote, final Attributes cached) {
        // A value of -1 marks an unset modification date, so both sides are checked before any
        // conversion.
        if(-1L == remote.getModificationDate()) {
            log.warn(String.format("Missing timestamp in remote attributes %s", remote));
            return Comparison.unknown;
        }
        if(-1L == cached.getModificationDate()) {
            log.warn(String.format("Missing timestamp in cached attributes %s", cached));
            return Comparison.unknown;
        }
        // A fixed UTC calendar makes the reduction to seconds independent of the machine's default
        // time zone.
        final CalendarService calendar = new CalendarService(TimeZone.getTimeZone("UTC"));
        // Make sure we round to seconds to account for servers that only store
        // seconds and not milliseconds
        if(calendar.asDate(cached.getModificationDate(), Instant.SECOND).before(calendar.asDate(remote.getModificationDate(), Instant.SECOND))) {
            // The server copy is newer, e.g. cached 1000 ms against remote 3000 ms.
            log.warn(String.format("Modification date %s in cache before %s on server", cached.getModificationDate(), remote.getModificationDate()));
            return Comparison.remote;
        }
        if(calendar.asDate(cached.getModificationDate(), Instant.SECOND).after(calendar.asDate(remote.getModificationDate(), Instant.SECOND))) {
            log.warn(String.format("Modification date %s in cache after %s on server", cached.getModificationDate(), remote.getModificationDate()));
            return Comparison.local;
        }
        // Times that differ only below one second, such as 5000 ms and 5400 ms, fall in the same
        // second and count as equal.
        return Comparison.equal;
    }
}
