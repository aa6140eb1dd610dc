/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.exception.BackgroundException;

/**
 * Opens a terminal connected to a bookmark
 */
public interface TerminalService {
    /**
     * @param workdir Folder to change to
     */
    void open(Host bookmark, Path workdir) throws BackgroundException;
}
