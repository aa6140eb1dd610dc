/*
 * Decides what to do with a cached file by reading the server attributes stored for it earlier
 * under the metadata key and deserializing them. It then hands those stored attributes and the
 * current server attributes to the injected comparison service, whose verdict is returned
 * unchanged. If nothing was stored for the file, no comparison is made and the verdict is unknown.
 */
package ch.iterate.mountainduck.sync.conflict;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.serializer.PathAttributesDictionary;
import ch.cyberduck.core.synchronization.Comparison;
import ch.cyberduck.core.synchronization.ComparisonService;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;

import com.dd.plist.NSDictionary;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MetadataConflictResolutionStrategy implements ConflictResolutionStrategy {
    private static final Logger log = LogManager.getLogger(MetadataConflictResolutionStrategy.class.getName());

    private final MetadataService<Path> metadata;

    private final ComparisonService comparison;

    public MetadataConflictResolutionStrategy(final ComparisonService comparison, final MetadataService<Path> metadata) {
        this.metadata = metadata;
        this.comparison = comparison;
    }

    @Override
    public Comparison resolve(final AbstractPath.Type type, final Path file, final PathAttributes remote) {
        // The stored metadata entry is the baseline from the last time the file was seen on the
        // server; the remote attributes are judged against it.
        final NSDictionary dict = metadata.read(file, MetadataStorage.Key.metadata);
        if(null == dict) {
            log.warn("Skip conflict resolution with no previous metadata from server for file {}", file);
            // Without a baseline it cannot be told which side changed, so the caller gets unknown
            // instead of a guessed verdict.
            return Comparison.unknown;
        }
        final PathAttributes cached = new PathAttributesDictionary().deserialize(dict);
        return this.compare(type, cached, remote);
    }

    /**
     * Compare attributes by comparison service.
     *
     * @param type   Entity path type
     * @param cached Previous cached attributes
     * @param remote Remote attributes
     * @return Comparison verdict
     */
    public Comparison compare(final AbstractPath.Type type, final PathAttributes cached, final PathAttributes remote) {
        // compare is public, so a caller that already holds deserialized cached attributes can get
        // a verdict without the metadata read done in resolve.
        log.debug("Compare attributes with {}", comparison);
        return comparison.compare(type, cached, remote);
    }
}
