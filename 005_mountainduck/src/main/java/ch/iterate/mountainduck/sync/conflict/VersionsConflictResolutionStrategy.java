/*
 * Detects conflicts by comparing the version list recorded in a file's stored metadata with the
 * versions the server now reports. resolve reads and deserializes the stored attributes, then
 * hands them to compare. A subclass can override compare to change the rule.
 */
package ch.iterate.mountainduck.sync.conflict;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.serializer.PathAttributesDictionary;
import ch.cyberduck.core.synchronization.Comparison;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;

import com.dd.plist.NSDictionary;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VersionsConflictResolutionStrategy implements ConflictResolutionStrategy {
    private static final Logger log = LogManager.getLogger(VersionsConflictResolutionStrategy.class.getName());

    private final MetadataService<?> metadata;

    public VersionsConflictResolutionStrategy(MetadataService<?> metadata) {
        this.metadata = metadata;
    }

    @Override
    public Comparison resolve(Local local, PathAttributes remote) {
        final NSDictionary dict = metadata.read(local, MetadataStorage.Key.metadata);
        // Missing metadata gives unknown rather than an exception, leaving the decision to the
        // caller.
        if(null == dict) {
            log.error(String.format("Missing metadata for file %s", local));
            return Comparison.unknown;
        }
        final PathAttributes cached = new PathAttributesDictionary().deserialize(dict);
        return this.compare(local, remote, cached);
    }

    protected Comparison compare(Local local, PathAttributes remote, PathAttributes cached) {
        // Objects.equals counts two null version lists as equal. A null on only one side gives
        // notequal.
        if(Objects.equals(remote.getVersions(), cached.getVersions())) {
            return Comparison.equal;
        }
        log.warn(String.format("Versions %s in cache differs from %s on server for file %s",
            cached.getVersions(), remote.getVersions(), local));
        return Comparison.notequal;
    }
}
