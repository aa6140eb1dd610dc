/*
 * Renames a file inside the cache. On success it drops the stored metadata of the old path and
 * reports both paths to the sync listener with an unknown state.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.queue.Operation;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

import java.util.Arrays;
import java.util.HashSet;

public class DefaultCacheRenameCallback implements CacheRenameCallback {
    private final LocalCache<?> cache;

    private final MetadataService<Path> metadata;

    private final SyncQueue.Listener listener;

    public DefaultCacheRenameCallback(final LocalCache<?> cache, final MetadataService<Path> metadata,
                                      final SyncQueue.Listener listener) {
        this.cache = cache;
        this.metadata = metadata;
        this.listener = listener;
    }

    public boolean rename(final Path file, final Path target) throws BackgroundException {
        // A non-empty result from the cache rename counts as success. An empty result returns
        // false without touching metadata or notifying anyone.
        if(!cache.rename(file, target).isEmpty()) {
            metadata.evict(file);
            // The set holds a single path when file and target are equal.
            listener.fileStatusChanged(new HashSet<>(Arrays.asList(file, target)),
                    Operation.rename, new FileStatusService.Status(FileStatusService.SyncState.unknown));
            return true;
        }
        // Failed to move file in cache
        return false;
    }
}
