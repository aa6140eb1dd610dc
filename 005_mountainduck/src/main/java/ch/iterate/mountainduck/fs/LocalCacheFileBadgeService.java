/*
 * Wraps another badge service and rekeys file maps so badges land on mount paths. Each file map is
 * rebuilt with keys from the cache's toMount mapping before it goes to the proxy. Icon
 * registration, transfer progress and listener setup pass straight through.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.transfer.TransferProgress;
import ch.iterate.mountainduck.indexer.DirectoryIndexer;
import ch.iterate.mountainduck.service.BackgroundStatusListener;
import ch.iterate.mountainduck.service.FileBadgeService;
import ch.iterate.mountainduck.sync.cache.LocalCache;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocalCacheFileBadgeService implements FileBadgeService {
    private static final Logger log = LogManager.getLogger(LocalCacheFileBadgeService.class.getName());

    private final FileBadgeService proxy;
    private final LocalCache<?> cache;

    public LocalCacheFileBadgeService(FileBadgeService proxy, LocalCache<?> cache) {
        this.proxy = proxy;
        this.cache = cache;
    }

    @Override
    public void register(Icon icon) {
        proxy.register(icon);
    }

    @Override
    public void refresh(final Map<Local, PathOperation> files, final SyncQueue.Status status) {
        // The incoming key is ignored. The new key comes from the operation's own path. If two
        // entries map to the same mount location, the later one in iteration order overwrites the
        // earlier.
        final Map<Local, PathOperation> converted = new HashMap<>();
        for(Map.Entry<Local, PathOperation> entry : files.entrySet()) {
            converted.put(cache.toMount(entry.getValue().path), entry.getValue());
        }
        // The guard skips formatting the whole converted map when debug logging is off.
        if(log.isDebugEnabled()) {
            log.debug(String.format("Notify for files %s with queue status %s", converted, status));
        }
        proxy.refresh(converted, status);
    }

    @Override
    public void refresh(Map<Local, PathOperation> files, DirectoryIndexer.Status status) {
        // Same rekeying as the queue-status overload. An empty input yields an empty map, which is
        // still forwarded.
        final Map<Local, PathOperation> converted = new HashMap<>();
        for(Map.Entry<Local, PathOperation> entry : files.entrySet()) {
            converted.put(cache.toMount(entry.getValue().path), entry.getValue());
        }
        if(log.isDebugEnabled()) {
            log.debug(String.format("Notify for files %s with indexer status %s", converted, status));
        }
        proxy.refresh(converted, status);
    }

    @Override
    public void refresh(final TransferProgress progress) {
        proxy.refresh(progress);
    }

    @Override
    public FileBadgeService withListener(BackgroundStatusListener listener) {
        // Returns this wrapper rather than the proxy's result, so chained calls keep the path
        // translation.
        proxy.withListener(listener);
        return this;
    }
}
