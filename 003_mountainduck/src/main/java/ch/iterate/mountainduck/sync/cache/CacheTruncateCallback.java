/*
 * Truncates the cached copy of a path.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;

public interface CacheTruncateCallback {
    void truncate(Path file) throws BackgroundException;
}
