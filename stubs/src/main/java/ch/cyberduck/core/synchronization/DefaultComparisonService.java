/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.synchronization;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Attributes;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.Protocol;
import ch.cyberduck.core.io.Checksum;

import org.apache.commons.lang3.StringUtils;

/**
 * Compares by revision, checksum, version id or ETag when both sides have one, else by
 * modification date to the second and size. Folders are compared by timestamp only where the
 * protocol keeps folder timestamps.
 */
public class DefaultComparisonService implements ComparisonService {

    private final Protocol protocol;

    public DefaultComparisonService(final Protocol protocol) {
        this.protocol = protocol;
    }

    @Override
    public Comparison compare(final AbstractPath.Type type, final PathAttributes cached, final PathAttributes remote) {
        final Comparison identity = identity(remote, cached);
        if(Comparison.unknown != identity) {
            return identity;
        }
        if(AbstractPath.Type.directory == type) {
            if(null != protocol && Protocol.DirectoryTimestamp.explicit == protocol.getDirectoryTimestamp()) {
                return Comparison.unknown;
            }
            return timestamp(remote, cached);
        }
        return this.compare(remote, cached);
    }

    /**
     * Modification date to the second, then size
     */
    @Override
    public Comparison compare(final Attributes remote, final Attributes cached) {
        final Comparison timestamp = timestamp(remote, cached);
        switch(timestamp) {
            case equal:
                if(-1L != remote.getSize() && -1L != cached.getSize() && remote.getSize() != cached.getSize()) {
                    return Comparison.notequal;
                }
                return Comparison.equal;
            case unknown:
                if(-1L != remote.getSize() && -1L != cached.getSize() && remote.getSize() != cached.getSize()) {
                    return Comparison.notequal;
                }
                return Comparison.unknown;
            default:
                return timestamp;
        }
    }

    private static Comparison identity(final PathAttributes remote, final PathAttributes cached) {
        if(null != remote.getRevision() && null != cached.getRevision()) {
            return remote.getRevision().equals(cached.getRevision()) ? Comparison.equal : Comparison.notequal;
        }
        if(!Checksum.NONE.equals(remote.getChecksum()) && !Checksum.NONE.equals(cached.getChecksum())
                && remote.getChecksum().algorithm == cached.getChecksum().algorithm) {
            return remote.getChecksum().equals(cached.getChecksum()) ? Comparison.equal : Comparison.notequal;
        }
        if(null != remote.getVersionId() && null != cached.getVersionId()) {
            return StringUtils.equals(remote.getVersionId(), cached.getVersionId()) ? Comparison.equal : Comparison.notequal;
        }
        if(null != remote.getETag() && null != cached.getETag()) {
            return StringUtils.equals(remote.getETag(), cached.getETag()) ? Comparison.equal : Comparison.notequal;
        }
        return Comparison.unknown;
    }

    private static Comparison timestamp(final Attributes remote, final Attributes cached) {
        if(-1L == remote.getModificationDate() || -1L == cached.getModificationDate()) {
            return Comparison.unknown;
        }
        final long r = remote.getModificationDate() / 1000L;
        final long c = cached.getModificationDate() / 1000L;
        if(c < r) {
            return Comparison.remote;
        }
        if(c > r) {
            return Comparison.local;
        }
        return Comparison.equal;
    }
}
