/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.local.features;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.exception.AccessDeniedException;

/**
 * Moves local files to the trash
 */
public interface Trash {
    void trash(Local file) throws AccessDeniedException;
}
