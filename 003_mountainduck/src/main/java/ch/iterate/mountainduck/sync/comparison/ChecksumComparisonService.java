/*
 * Decides whether a cached copy of a file matches the server by comparing identifiers from both
 * attribute sets in a fixed order: revision, checksum, version id, then ETag. The first identifier
 * present on both sides settles the result as equal or notequal, and later identifiers are not
 * consulted. When no identifier is present on both sides the result is unknown, which lets callers
 * such as DirectoryComparisonService fall back to other checks.
 */
package ch.iterate.mountainduck.sync.comparison;

import ch.cyberduck.core.Attributes;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.io.Checksum;
import ch.cyberduck.core.synchronization.Comparison;
import ch.cyberduck.core.synchronization.ComparisonService;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Use given checksum to compare files.
 */
public class ChecksumComparisonService implements ComparisonService {
    private static final Logger log = LogManager.getLogger(ChecksumComparisonService.class.getName());

    @Override
    public Comparison compare(final Attributes file, final Attributes local) {
        // Both arguments must be PathAttributes; any other Attributes type fails here with a
        // ClassCastException.
        return this.compare((PathAttributes) file, (PathAttributes) local);
    }

    /**
     * An earlier identifier decides even if a later one disagrees: revisions 3 and 4 give notequal
     * even when both checksums are identical.
     */
    public Comparison compare(final PathAttributes remote, final PathAttributes cached) {
        // Revision
        if(null != remote.getRevision() && null != cached.getRevision()) {
            if(remote.getRevision().equals(cached.getRevision())) {
                if(log.isDebugEnabled()) {
                    log.debug(String.format("Equal revision %s", cached.getRevision()));
                }
                return Comparison.equal;
            }
            log.warn(String.format("Revision %s in cache differs from %s on server", cached.getRevision(), remote.getRevision()));
            return Comparison.notequal;
        }
        // Compare previously stored checksum
        if(!Checksum.NONE.equals(remote.getChecksum()) && !Checksum.NONE.equals(cached.getChecksum())) {
            // There is a remote checksum available
            if(remote.getChecksum().equals(cached.getChecksum())) {
                if(log.isDebugEnabled()) {
                    log.debug(String.format("Equal checksum %s", cached.getChecksum()));
                }
                return Comparison.equal;
            }
            log.warn(String.format("Checksum %s in cache differs from %s on server", cached.getChecksum(), remote.getChecksum()));
            return Comparison.notequal;
        }
        else if(null != remote.getVersionId() && null != cached.getVersionId()) {
            // Reached only when revision and checksum are each missing on at least one side.
            if(StringUtils.equals(remote.getVersionId(), cached.getVersionId())) {
                if(log.isDebugEnabled()) {
                    log.debug(String.format("Equal versionId %s", cached.getVersionId()));
                }
                return Comparison.equal;
            }
            log.warn(String.format("Version Id %s in cache differs from %s on server", cached.getVersionId(), remote.getVersionId()));
            return Comparison.notequal;
        }
        else if(null != remote.getETag() && null != cached.getETag()) {
            // ETag is the last resort, used only when revision, checksum and version id are each
            // missing on at least one side.
            if(remote.getETag().equals(cached.getETag())) {
                if(log.isDebugEnabled()) {
                    log.debug(String.format("Equal ETag %s", cached.getETag()));
                }
                return Comparison.equal;
            }
            log.warn(String.format("ETag %s in cache differs from %s on server", cached.getETag(), remote.getETag()));
            return Comparison.notequal;
        }
        // No identifier is shared by both sides, so nothing can be concluded from them.
        return Comparison.unknown;
    }
}
