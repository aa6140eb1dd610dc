/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.exception.BackgroundException;

/**
 * Lists directories
 */
public interface ListService {

    /**
     * @param listener Told about entries while listing
     * @return All entries
     */
    AttributedList<Path> list(Path directory, ListProgressListener listener) throws BackgroundException;

    /**
     * Check whether the directory can be listed
     *
     * @throws BackgroundException When listing is not possible
     */
    default void preflight(final Path directory) throws BackgroundException {
        //
    }
}
