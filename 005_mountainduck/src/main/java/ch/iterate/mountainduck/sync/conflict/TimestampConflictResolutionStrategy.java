/*
 * Decides which side of a file changed by comparing the modification date on the server with the
 * one in cached metadata. resolve loads the cached attributes. compare returns unknown when either
 * timestamp is missing, remote when the server's date is later, local when the cached date is
 * later, and equal otherwise. The directory strategy uses compare as its last test.
 */
package ch.iterate.mountainduck.sync.conflict;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.date.CalendarService;
import ch.cyberduck.core.date.Instant;
import ch.cyberduck.core.serializer.PathAttributesDictionary;
import ch.cyberduck.core.synchronization.Comparison;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;

import com.dd.plist.NSDictionary;

import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TimestampConflictResolutionStrategy implements ConflictResolutionStrategy {
    private static final Logger log = LogManager.getLogger(TimestampConflictResolutionStrategy.class.getName());

    private final MetadataService<?> metadata;

    public TimestampConflictResolutionStrategy(MetadataService<?> metadata) {
        this.metadata = metadata;
    }

    @Override
    public Comparison resolve(final Local local, final PathAttributes remote) {
        final NSDictionary dict = metadata.read(local, MetadataStorage.Key.metadata);
        if(null == dict) {
            log.error(String.format("Missing metadata for file %s", local));
            return Comparison.unknown;
        }
        final PathAttributes cached = new PathAttributesDictionary().deserialize(dict);
        return this.compare(local, remote, cached);
    }

    protected Comparison compare(final Local local, final PathAttributes remote, final PathAttributes cached) {
        // A value of -1 marks a missing modification date. Ordering dates against it would give a
        // meaningless result.
        if(-1 == remote.getModificationDate()) {
            log.warn(String.format("Missing timestamp in remote attributes %s", remote));
            return Comparison.unknown;
        }
        if(-1 == cached.getModificationDate()) {
            log.warn(String.format("Missing timestamp in cached attributes %s", cached));
            return Comparison.unknown;
        }
        // Both dates are converted with the same UTC calendar at Instant.SECOND precision, so each
        // side is judged by the same rules.
        CalendarService calendar = new CalendarService(TimeZone.getTimeZone("UTC"));
        // For example, cached 5000 and remote 9000 put the cached date before the server's, so the
        // server copy counts as newer and remote is returned.
        if(calendar.asDate(cached.getModificationDate(), Instant.SECOND).before(calendar.asDate(remote.getModificationDate(), Instant.SECOND))) {
            log.warn(String.format("Modification date %s in cache before %s on server for file %s",
                    cached.getModificationDate(), remote.getModificationDate(), local));
            return Comparison.remote;
        }
        else if(calendar.asDate(cached.getModificationDate(), Instant.SECOND).after(calendar.asDate(remote.getModificationDate(), Instant.SECOND))) {
            log.warn(String.format("Modification date %s in cache after %s on server for file %s",
                    cached.getModificationDate(), remote.getModificationDate(), local));
            // A cached date later than the server's means the local copy is the newer one.
            return Comparison.local;
        }
        // Neither date is before or after the other at this precision.
        return Comparison.equal;
    }
}
