/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.features;

import ch.cyberduck.core.ListProgressListener;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.exception.BackgroundException;

/**
 * Attributes of a file from the server
 */
public interface AttributesFinder {
    /**
     * @throws ch.cyberduck.core.exception.NotfoundException when missing
     */
    default PathAttributes find(final Path file) throws BackgroundException {
        return this.find(file, null);
    }

    /**
     * @param listener Told about the parent listing when one is needed, may be null
     */
    PathAttributes find(Path file, ListProgressListener listener) throws BackgroundException;
}
