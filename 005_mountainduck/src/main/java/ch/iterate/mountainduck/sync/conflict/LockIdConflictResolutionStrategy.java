/*
 * Checks whether the lock id recorded in a file's cached metadata still matches the one reported
 * by the server. resolve loads and deserializes the cached attributes, then compare decides
 * between equal and notequal. The result is unknown only when metadata is missing.
 */
package ch.iterate.mountainduck.sync.conflict;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.serializer.PathAttributesDictionary;
import ch.cyberduck.core.synchronization.Comparison;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;

import com.dd.plist.NSDictionary;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LockIdConflictResolutionStrategy implements ConflictResolutionStrategy {
    private static final Logger log = LogManager.getLogger(LockIdConflictResolutionStrategy.class.getName());

    private final MetadataService<?> metadata;

    public LockIdConflictResolutionStrategy(MetadataService<?> metadata) {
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
        // StringUtils.equals treats two nulls as equal. A file with no lock id on either side is
        // therefore equal, while a lock id present on just one side gives notequal.
        if(StringUtils.equals(remote.getLockId(), cached.getLockId())) {
            return Comparison.equal;
        }
        log.warn(String.format("Lock Id %s in cache differs from %s on server for file %s",
                cached.getLockId(), remote.getLockId(), local));
        return Comparison.notequal;
    }
}
