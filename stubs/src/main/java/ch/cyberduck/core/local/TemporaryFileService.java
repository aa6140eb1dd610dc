/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.local;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;

/**
 * Temporary local files, removed on shutdown
 */
public interface TemporaryFileService {

    /**
     * @param name File name kept as given
     * @return File in the temporary folder, not yet created
     */
    Local create(String name);

    /**
     * @return Temporary file named like the remote file
     */
    Local create(Path file);

    /**
     * Delete the temporary files handed out
     */
    void shutdown();
}
