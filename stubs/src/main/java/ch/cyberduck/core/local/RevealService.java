/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.local;

import ch.cyberduck.core.Local;

/**
 * Shows files in the file manager
 */
public interface RevealService {

    default boolean reveal(final Local file) {
        return this.reveal(file, true);
    }

    /**
     * @param select Select the file in its folder rather than opening it
     * @return False when the file cannot be shown
     */
    boolean reveal(Local file, boolean select);
}
