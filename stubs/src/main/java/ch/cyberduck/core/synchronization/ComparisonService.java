/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.synchronization;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Attributes;
import ch.cyberduck.core.PathAttributes;

import java.util.Objects;

/**
 * Compares the attributes of a file known before with the attributes found now
 */
public interface ComparisonService {
    /**
     * @param remote Attributes found on the server
     * @param cached Attributes known before
     */
    Comparison compare(Attributes remote, Attributes cached);

    /**
     * @param type   Kind of file
     * @param cached Attributes known before
     * @param remote Attributes found on the server
     */
    default Comparison compare(final AbstractPath.Type type, final PathAttributes cached, final PathAttributes remote) {
        return this.compare(remote, cached);
    }

    /**
     * @param type Kind of file
     * @param attr Attributes of the file
     * @return Hash of what a comparison looks at (revision, checksum, version id, ETag, modification
     * date to the second, and size of files): it changes when the file changes
     */
    default int hashCode(final AbstractPath.Type type, final PathAttributes attr) {
        return Objects.hash(attr.getRevision(), attr.getChecksum(), attr.getVersionId(), attr.getETag(),
                attr.getModificationDate() / 1000L, AbstractPath.Type.directory == type ? -1L : attr.getSize());
    }
}
