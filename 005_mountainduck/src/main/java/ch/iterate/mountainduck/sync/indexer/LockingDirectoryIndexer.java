/*
 * Wraps another indexer so that each index run holds a branch lock on the directory for as long as
 * the wrapped indexer works. The six-argument index fills in background as the action and goes
 * through the seven-argument form, so every index request passes the same lock step. If the lock
 * is not obtained, the request is dropped with a warning and the wrapped indexer is not called;
 * all other calls pass through unchanged.
 */
package ch.iterate.mountainduck.sync.indexer;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.threading.ThreadPool;
import ch.iterate.mountainduck.indexer.DirectoryIndexer;
import ch.iterate.mountainduck.indexer.IndexerCallback;
import ch.iterate.mountainduck.indexer.ProxyDirectoryIndexer;
import ch.iterate.mountainduck.service.ReloadService;
import ch.iterate.mountainduck.sync.cache.CacheCallbacks;
import ch.iterate.mountainduck.sync.lock.PathLock;
import ch.iterate.mountainduck.sync.queue.QueueReadSubmitter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LockingDirectoryIndexer extends ProxyDirectoryIndexer {
    private static final Logger log = LogManager.getLogger(LockingDirectoryIndexer.class);

    private final PathLock<Boolean> lock;

    public LockingDirectoryIndexer(final DirectoryIndexer proxy, final PathLock<Boolean> mutex) {
        super(proxy);
        this.lock = mutex;
    }

    @Override
    public void index(final Path directory,
                      final IndexerCallback index,
                      final QueueReadSubmitter read,
                      final CacheCallbacks cache,
                      final ReloadService reload,
                      final ThreadPool.Priority priority) {
        this.index(directory, index, read, cache, reload, priority, Action.background);
    }

    @Override
    public void index(final Path directory,
                      final IndexerCallback index,
                      final QueueReadSubmitter read,
                      final CacheCallbacks cache,
                      final ReloadService reload,
                      final ThreadPool.Priority priority,
                      final Action action) {
        // Monitor actions use the lock as given; every other action, including the background
        // default above, uses its blocking form.
        final PathLock<Boolean> block = action == Action.monitor ? lock : lock.blocking();
        if(!block.acquire(directory, PathLock.Option.branch)) {
            log.warn("Failure obtaining lock for {}", directory.getName());
            // A failed acquire drops this request; it is neither retried nor queued here.
            return;
        }
        try {
            // Releasing in finally frees the directory even when the wrapped index throws, and
            // release is reached only after a successful acquire.
            super.index(directory, index, read, cache, reload, priority, action);
        }
        finally {
            // Release lock at the end
            block.release(directory);
        }
    }
}
