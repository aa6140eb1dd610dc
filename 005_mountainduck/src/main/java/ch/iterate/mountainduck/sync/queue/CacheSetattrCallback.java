package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;

/**
 * Called to store attributes from the server for a file in the cache.
 */
public interface CacheSetattrCallback {
    /**
     * Save attributes in cache.
     *
     * @param file  File to update
     * @param attr  Attributes set for file in cache
     * @param local File in cache
     * @return True if attributes saved in cache
     */
    boolean setattr(Path file, PathAttributes attr, Local local, boolean deletelocal);
}
