/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.local;

import ch.cyberduck.core.Local;

/**
 * Changes in a watched folder
 */
public interface FileWatcherListener {

    void fileWritten(Local file);

    void fileDeleted(Local file);

    void fileCreated(Local file);
}
