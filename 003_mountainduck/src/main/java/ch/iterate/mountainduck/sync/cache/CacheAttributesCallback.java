/*
 * Defines how cached attributes of a path are written and read, and supplies a default test for
 * whether attributes changed.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.synchronization.Comparison;
import ch.cyberduck.core.synchronization.ComparisonService;
import ch.iterate.mountainduck.fs.FilesystemOperations;

public interface CacheAttributesCallback {
    boolean setattr(Path file, PathAttributes attributes, boolean prune) throws BackgroundException;

    PathAttributes getattr(Path file) throws BackgroundException;

    default boolean changed(final FilesystemOperations<?> operations, final Path file, final PathAttributes previous, final PathAttributes attributes) {
        // Any difference by equals counts as a change right away. Only equal attributes go on to
        // the session's comparison service.
        if(!previous.equals(attributes)) {
            return true;
        }
        final ComparisonService comparison = operations.getFeature(ComparisonService.class);
        // Symbolic links are checked before directories, so a link is always compared with the
        // symbolic link type.
        if(file.isSymbolicLink()) {
            return Comparison.notequal == comparison.compare(AbstractPath.Type.symboliclink, previous, attributes);
        }
        // Any comparison result other than notequal counts as unchanged.
        return Comparison.notequal == comparison.compare(file.isDirectory() ? AbstractPath.Type.directory : AbstractPath.Type.file, previous, attributes);
    }
}
