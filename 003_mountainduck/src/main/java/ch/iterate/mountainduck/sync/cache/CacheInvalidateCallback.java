/*
 * Marks a cached path as stale. Without an explicit change kind, the path is reported as changed.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.service.ReloadService;

public interface CacheInvalidateCallback {
    default void invalidate(Path file) {
        invalidate(file, ReloadService.Change.changed);
    }

    void invalidate(Path file, ReloadService.Change change);
}
