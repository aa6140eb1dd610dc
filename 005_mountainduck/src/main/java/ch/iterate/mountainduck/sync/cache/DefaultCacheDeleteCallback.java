/*
 * Removes a file from the cache once it no longer appears in a remote listing, and tells the sync
 * listener about every path the cache trashed.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.sync.queue.Operation;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultCacheDeleteCallback implements CacheDeleteCallback {
    private static final Logger log = LogManager.getLogger(DefaultCacheDeleteCallback.class.getName());

    private final LocalCache<?> cache;
    private final SyncQueue.Listener listener;

    public DefaultCacheDeleteCallback(final LocalCache<?> cache, final SyncQueue.Listener listener) {
        this.cache = cache;
        this.listener = listener;
    }

    /**
     * The timestamp argument is not used. The returned set is exactly what trash reported, and the
     * listener receives that same set with an unknown state.
     */
    public Set<Path> delete(final long timestamp, final Path file) throws BackgroundException {
        log.info("Delete file {} in cache no longer found in remote directory listing", file);
        Set<Path> purged = cache.trash(file);
        listener.fileStatusChanged(purged, Operation.delete, new FileStatusService.Status(FileStatusService.SyncState.unknown));
        return purged;
    }
}
