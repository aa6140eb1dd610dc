/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.serializer;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.exception.AccessDeniedException;

/**
 * Reads an object from a file
 */
public interface Reader<T> {
    /**
     * @return Null when the file holds no such object
     */
    T read(Local file) throws AccessDeniedException;
}
