package ch.iterate.mountainduck.exception;

import ch.cyberduck.core.Host;

/**
 * Remembers failures per bookmark so repeats can be recognized.
 */
public interface ExceptionCache<E> {
    /**
     * Add failure to list
     */
    void add(Host bookmark, E failure);

    /**
     * Check if failure is contained in list
     */
    boolean contains(Host bookmark, E failure);

    /**
     * Delete failures
     *
     * @param bookmark Server
     */
    void clear(Host bookmark);
}
