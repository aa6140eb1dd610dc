/*
 * Cuts a cached file to zero bytes and reports it to the sync listener with the placeholder state
 * under the purge operation.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.sync.queue.Operation;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

import java.util.Collections;

public class DefaultCacheTruncateCallback implements CacheTruncateCallback {
    private final LocalCache<?> cache;
    private final SyncQueue.Listener listener;

    public DefaultCacheTruncateCallback(final LocalCache<?> cache,
                                        final SyncQueue.Listener listener) {
        this.cache = cache;
        this.listener = listener;
    }

    public void truncate(final Path file) throws BackgroundException {
        // Truncate file to 0 bytes
        cache.truncate(file, 0L);
        // Sent only after the truncate returns; if the truncate throws, no notification goes out.
        listener.fileStatusChanged(Collections.singleton(file), Operation.purge, new FileStatusService.Status(FileStatusService.SyncState.placeholder));
    }
}
