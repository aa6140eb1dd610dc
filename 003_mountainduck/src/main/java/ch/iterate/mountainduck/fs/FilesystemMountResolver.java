/*
 * Maps a remote Path to its local file using the filesystem's working directory and mount point,
 * both read on each call, and tags the result with the path's alias as bookmark.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;

/**
 * Path resolver based on current working directory and mount point
 */
public class FilesystemMountResolver implements MountResolver {
    private final FilesystemOperations<?> fs;

    public FilesystemMountResolver(final FilesystemOperations<?> fs) {
        this.fs = fs;
    }

    @Override
    public Local resolve(final Path file) {
        return new StaticMountResolver(fs.getWorkdir(), fs.getMountpoint()).resolve(file).setBookmark(file.getAlias());
    }
}
