package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;

/**
 * Maps a remote path to the local location where it is mounted.
 */
public interface MountResolver {
    /**
     * Active mount point
     *
     * @param file Path
     * @return Mount path for file
     */
    Local resolve(Path file);
}
