/*
 * Compares the revision in a file's cached metadata with the revision reported by the server.
 * resolve loads the cached attributes and passes them to compare. The directory strategy also
 * calls compare directly, as its first test.
 */
package ch.iterate.mountainduck.sync.conflict;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.serializer.PathAttributesDictionary;
import ch.cyberduck.core.synchronization.Comparison;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;

import com.dd.plist.NSDictionary;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RevisionConflictResolutionStrategy implements ConflictResolutionStrategy {
    private static final Logger log = LogManager.getLogger(RevisionConflictResolutionStrategy.class.getName());

    private final MetadataService<?> metadata;

    public RevisionConflictResolutionStrategy(MetadataService<?> metadata) {
        this.metadata = metadata;
    }

    @Override
    public Comparison resolve(final Local local, final PathAttributes remote) {
        // Missing metadata yields unknown rather than a conflict.
        final NSDictionary dict = metadata.read(local, MetadataStorage.Key.metadata);
        if(null == dict) {
            log.error(String.format("Missing metadata for file %s", local));
            return Comparison.unknown;
        }
        final PathAttributes cached = new PathAttributesDictionary().deserialize(dict);
        return this.compare(local, remote, cached);
    }

    protected Comparison compare(final Local local, final PathAttributes remote, final PathAttributes cached) {
        // Both revisions must be present to decide. If either is null the result is unknown, so
        // callers can fall back to another attribute.
        if(null != remote.getRevision() && null != cached.getRevision()) {
            if(remote.getRevision().equals(cached.getRevision())) {
                log.debug(String.format("Equal revision %s for file %s", cached.getRevision(), local));
                return Comparison.equal;
            }
            log.warn(String.format("Revision %s in cache differs from %s on server for file %s",
                cached.getRevision(), remote.getRevision(), local));
            return Comparison.notequal;
        }
        return Comparison.unknown;
    }
}
