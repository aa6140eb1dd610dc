/*
 * Creates a cache placeholder for a path with the given attributes and reports the outcome as a
 * boolean.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.exception.BackgroundException;

public interface CachePlaceholderCallback {
    boolean placeholder(Path file, PathAttributes attr) throws BackgroundException;
}
