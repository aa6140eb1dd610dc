/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.local;

import ch.cyberduck.core.Local;

/**
 * Opens files with their default application
 */
public interface ApplicationLauncher {
    /**
     * @return False when the file cannot be opened
     */
    boolean open(Local file);
}
