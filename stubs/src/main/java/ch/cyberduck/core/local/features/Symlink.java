/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.local.features;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.exception.AccessDeniedException;

/**
 * Creates symbolic links on this machine
 */
public interface Symlink {
    /**
     * @param file   Link to create
     * @param target Absolute path the link points to
     */
    void symlink(Local file, String target) throws AccessDeniedException;
}
