/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.preferences;

import ch.cyberduck.core.Local;

/**
 * Finds the folder with the application's bundled resources
 */
public interface ApplicationResourcesFinder {
    Local find();
}
