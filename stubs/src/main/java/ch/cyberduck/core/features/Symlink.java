/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.features;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;

/**
 * Create symbolic link
 */
public interface Symlink {
    /**
     * @param file   Link to create
     * @param target Path the link points to
     */
    void symlink(Path file, String target) throws BackgroundException;
}
