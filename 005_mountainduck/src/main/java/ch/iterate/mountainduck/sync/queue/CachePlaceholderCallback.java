package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;

/**
 * Called to add a cached entry for a remote file that is not yet downloaded.
 */
public interface CachePlaceholderCallback {
    /**
     * Add a placeholder to the cache.
     *
     * @param local File in cache
     * @param file  File updated
     * @return True if file added to cache
     * @throws BackgroundException Failure reading current metadata
     */
    boolean placeholder(Local local, Path file) throws BackgroundException;
}
