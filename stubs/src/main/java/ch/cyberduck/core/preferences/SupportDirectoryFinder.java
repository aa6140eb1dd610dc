/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.preferences;

import ch.cyberduck.core.Local;

/**
 * Finds a folder for the application's files
 */
public interface SupportDirectoryFinder {
    Local find();
}
