/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.features;

import ch.cyberduck.core.ConnectionCallback;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;

/**
 * Bring back a file from archive or trash
 */
public interface Restore {
    void restore(Path file, ConnectionCallback prompt) throws BackgroundException;

    boolean isRestorable(Path file);
}
