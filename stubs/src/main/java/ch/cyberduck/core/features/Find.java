/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.features;

import ch.cyberduck.core.ListProgressListener;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;

/**
 * Existence of a file
 */
public interface Find {
    default boolean find(final Path file) throws BackgroundException {
        return this.find(file, null);
    }

    /**
     * @param listener Told about the parent listing when one is needed, may be null
     */
    boolean find(Path file, ListProgressListener listener) throws BackgroundException;
}
