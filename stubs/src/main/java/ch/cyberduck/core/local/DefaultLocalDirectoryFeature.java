/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.local;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.exception.AccessDeniedException;

/**
 * Creates a local folder with its parents
 */
public class DefaultLocalDirectoryFeature {

    public void mkdir(final Local file) throws AccessDeniedException {
        file.mkdir();
    }
}
