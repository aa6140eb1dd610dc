/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.features;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;

/**
 * Storage class
 */
public interface Redundancy {
    String getClass(Path file) throws BackgroundException;

    /**
     * @return Storage class for a new file
     */
    String getDefault(Path file) throws BackgroundException;
}
