/*
 * Defines removal of a path from the cache, returning the set of removed paths. The one-argument
 * form uses the current time as the timestamp.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;

import java.util.Set;

public interface CacheDeleteCallback {
    default Set<Path> delete(Path file) throws BackgroundException {
        return delete(System.currentTimeMillis(), file);
    }

    Set<Path> delete(long timestamp, Path file) throws BackgroundException;
}
