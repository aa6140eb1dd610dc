/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.local;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.exception.AccessDeniedException;

/**
 * Makes a persistent reference (bookmark) to a local file and resolves it again
 *
 * @param <T> Resolved form
 */
public interface FilesystemBookmarkResolver<T> {

    /**
     * @return Bookmark or null when none can be made
     */
    String create(Local file);

    /**
     * @return Null when the bookmark no longer resolves
     */
    T resolve(String bookmark) throws AccessDeniedException;
}
