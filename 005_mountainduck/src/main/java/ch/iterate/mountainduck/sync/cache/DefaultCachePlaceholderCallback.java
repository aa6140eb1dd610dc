/*
 * Creates a placeholder entry in the cache for a remote file and announces it to the sync listener
 * with the placeholder state under a write operation.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.exception.BackgroundException;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.sync.queue.Operation;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultCachePlaceholderCallback implements CachePlaceholderCallback {
    private static final Logger log = LogManager.getLogger(DefaultCachePlaceholderCallback.class.getName());

    private final LocalCache<?> cache;
    private final SyncQueue.Listener listener;

    public DefaultCachePlaceholderCallback(final LocalCache<?> cache, final SyncQueue.Listener listener) {
        this.cache = cache;
        this.listener = listener;
    }

    @Override
    public boolean placeholder(final Path file, final PathAttributes attr) throws BackgroundException {
        log.debug("Create placeholder for file {}", file);
        cache.placeholder(file, attr);
        listener.fileStatusChanged(Collections.singleton(file), Operation.write, new FileStatusService.Status(FileStatusService.SyncState.placeholder));
        return true;
    }
}
