/*
 * Compares a folder's remote attributes with its cached metadata by chaining other strategies in a
 * fixed order: revision, then checksum, version id or ETag, then modification time. The first test
 * that gives equal or notequal decides the result, and an unknown result moves on to the next
 * test. Timestamps are tried last, and only when the bookmark's protocol does not mark folder
 * timestamps as explicit.
 */
package ch.iterate.mountainduck.sync.conflict;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.serializer.PathAttributesDictionary;
import ch.cyberduck.core.synchronization.Comparison;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;

import com.dd.plist.NSDictionary;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DirectoryConflictResolutionStrategy implements ConflictResolutionStrategy {

    private static final Logger log = LogManager.getLogger(DirectoryConflictResolutionStrategy.class.getName());

    /**
     * Connection whose protocol decides whether folder timestamps may be compared at all.
     */
    private final Host bookmark;
    private final MetadataService<?> metadata;

    /**
     * @param bookmark Bookmark
     */
    public DirectoryConflictResolutionStrategy(final Host bookmark, final MetadataService<?> metadata) {
        this.bookmark = bookmark;
        this.metadata = metadata;
    }

    @Override
    public Comparison resolve(final Local local, final PathAttributes remote) {
        // Without cached metadata no test can run, so the result is unknown and the case is logged
        // as an error.
        final NSDictionary dict = metadata.read(local, MetadataStorage.Key.metadata);
        if(null == dict) {
            log.error(String.format("Missing metadata for file %s", local));
            return Comparison.unknown;
        }
        final PathAttributes cached = new PathAttributesDictionary().deserialize(dict);
        return this.compare(local, remote, cached);
    }

    protected Comparison compare(final Local local, final PathAttributes remote, final PathAttributes cached) {
        // Any result other than equal or notequal, such as unknown, falls out of the switch to the
        // next check. The same applies to the checksum switch below.
        switch(new RevisionConflictResolutionStrategy(metadata).compare(local, remote, cached)) {
            case notequal:
                return Comparison.notequal;
            case equal:
                return Comparison.equal;
        }
        switch(new ChecksumConflictResolutionStrategy(metadata).compare(local, remote, cached)) {
            case notequal:
                return Comparison.notequal;
            case equal:
                return Comparison.equal;
        }
        // Only this last step can yield local or remote, and only through the timestamp strategy.
        switch(bookmark.getProtocol().getDirectoryTimestamp()) {
            case explicit:
                // Take no action because this protocol does not allow timestamp comparison
                log.warn(String.format("Protocol %s does not allow comparison of timestamps on folders", bookmark.getProtocol()));
                return Comparison.unknown;
            default:
                return new TimestampConflictResolutionStrategy(metadata).compare(local, remote, cached);
        }
    }
}
