package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;

/**
 * A pool of local volumes used as mount points.
 */
public interface VolumeService {
    /**
     * Borrow a volume from the pool
     */
    Local borrow(Host bookmark, Path directory) throws BackgroundException;

    /**
     * Return volume to the pool
     */
    void release(Local workdir) throws BackgroundException;
}
