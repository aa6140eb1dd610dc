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

/**
 * Treats a file as unchanged when the size reported by the server equals the size in its cached
 * metadata. resolve loads and deserializes the cached attributes. compare never returns unknown,
 * so missing metadata is the only path to unknown.
 */
public class SizeConflictResolutionStrategy implements ConflictResolutionStrategy {
    private static final Logger log = LogManager.getLogger(SizeConflictResolutionStrategy.class.getName());

    private final MetadataService<?> metadata;

    public SizeConflictResolutionStrategy(MetadataService<?> metadata) {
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
        // Exact match only. For example, cached 1024 and remote 2048 give notequal, with no check
        // of which side is larger.
        if(remote.getSize() == cached.getSize()) {
            return Comparison.equal;
        }
        log.warn(String.format("Size %s in cache differs from %s on server for file %s",
                cached.getSize(), remote.getSize(), local));
        return Comparison.notequal;

    }
}
