/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.features;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;

/**
 * Exclusive lock on a file
 *
 * @param <T> Lock token
 */
public interface Lock<T> {
    /**
     * @return Lock token
     * @throws ch.cyberduck.core.exception.LockedException when already locked
     */
    T lock(Path file) throws BackgroundException;

    void unlock(Path file, T token) throws BackgroundException;
}
