/*
 * Decides whether a file's remote attributes still match the attributes cached in its local
 * metadata, using content identifiers. resolve reads the cached attribute dictionary for the local
 * file, deserializes it and passes both attribute sets to compare. Other strategies in the package
 * also call compare directly with attributes they already hold. A checksum pair is preferred;
 * without one, the version id and then the ETag are tried, and the result is unknown when none of
 * them is present on both sides.
 */
package ch.iterate.mountainduck.sync.conflict;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.io.Checksum;
import ch.cyberduck.core.serializer.PathAttributesDictionary;
import ch.cyberduck.core.synchronization.Comparison;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;

import com.dd.plist.NSDictionary;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ChecksumConflictResolutionStrategy implements ConflictResolutionStrategy {
    private static final Logger log = LogManager.getLogger(ChecksumConflictResolutionStrategy.class.getName());

    /**
     * Source of the cached attributes that remote attributes are compared against.
     */
    private final MetadataService<?> metadata;

    public ChecksumConflictResolutionStrategy(final MetadataService<?> metadata) {
        this.metadata = metadata;
    }

    @Override
    public Comparison resolve(final Local local, final PathAttributes remote) {
        // Metadata is looked up under the metadata key. Without it there is nothing cached to
        // compare, so the result is unknown rather than a conflict, logged only as a warning.
        final NSDictionary dict = metadata.read(local, MetadataStorage.Key.metadata);
        if(null == dict) {
            log.warn(String.format("No metadata for file %s", local));
            return Comparison.unknown;
        }
        final PathAttributes cached = new PathAttributesDictionary().deserialize(dict);
        return this.compare(local, remote, cached);
    }

    /**
     * Returns only equal, notequal or unknown, never local or remote. Callers such as the
     * directory strategy can therefore move on to another test when the result is unknown.
     */
    protected Comparison compare(final Local local, final PathAttributes remote, final PathAttributes cached) {
        if(Checksum.NONE.equals(remote.getChecksum()) || Checksum.NONE.equals(cached.getChecksum())) {
            // Try using version id instead of checksum if available
            if(null != remote.getVersionId() && null != cached.getVersionId()) {
                if(StringUtils.equals(remote.getVersionId(), cached.getVersionId())) {
                    if(log.isDebugEnabled()) {
                        log.debug(String.format("Equal versionId %s for file %s", cached.getVersionId(), local));
                    }
                    return Comparison.equal;
                }
                log.warn(String.format("Version Id %s in cache differs from %s on server for file %s",
                        cached.getVersionId(), remote.getVersionId(), local));
                return Comparison.notequal;
            }
            // Fallback to ETag if available
            if(null != remote.getETag() && null != cached.getETag()) {
                if(remote.getETag().equals(cached.getETag())) {
                    if(log.isDebugEnabled()) {
                        log.debug(String.format("Equal ETag %s for file %s", cached.getETag(), local));
                    }
                    return Comparison.equal;
                }
                log.warn(String.format("ETag %s in cache differs from %s on server for file %s",
                        cached.getETag(), remote.getETag(), local));
                return Comparison.notequal;
            }
            // No checksum, version id or ETag is present on both sides.
            return Comparison.unknown;
        }
        // Reached only when neither checksum is Checksum.NONE.
        if(remote.getChecksum().equals(cached.getChecksum())) {
            if(log.isDebugEnabled()) {
                log.debug(String.format("Equal checksum %s for file %s", cached.getChecksum(), local));
            }
            return Comparison.equal;
        }
        log.warn(String.format("Checksum %s in cache differs from %s on server for file %s",
                cached.getChecksum(), remote.getChecksum(), local));
        return Comparison.notequal;
    }
}
