/*
 * Decorator that counts the index calls currently in progress and reports busy while that count is
 * above zero and idle otherwise. Cache, purge and the other calls pass through to the wrapped
 * indexer without being counted.
 */
package ch.iterate.mountainduck.indexer;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.threading.ThreadPool;
import ch.iterate.mountainduck.service.ReloadService;
import ch.iterate.mountainduck.sync.cache.CacheCallbacks;
import ch.iterate.mountainduck.sync.queue.QueueReadSubmitter;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeping track of running directory indexer tasks to report busy or idle status
 */
public class StatsDirectoryIndexer extends ProxyDirectoryIndexer {
    private final DirectoryIndexer.Stats stats = new DirectoryIndexer.Stats(0);
    private final Set<Listener> listeners = new HashSet<>();

    public StatsDirectoryIndexer(final DirectoryIndexer proxy) {
        super(proxy);
    }

    @Override
    public void index(final Path directory, final IndexerCallback index, final QueueReadSubmitter read, final CacheCallbacks cache, final ReloadService reload, final ThreadPool.Priority priority, DirectoryIndexer.Action action) {
        // Incremented before delegating and decremented in finally, so the count returns to its
        // earlier value even when the wrapped call throws; two overlapping calls show as 2.
        stats.files.incrementAndGet();
        try {
            super.index(directory, index, read, cache, reload, priority, action);
        }
        finally {
            stats.files.decrementAndGet();
        }
    }

    @Override
    public DirectoryIndexer.Status getStatus() {
        // Busy while at least one index call has not yet returned.
        return stats.files.get() == 0 ? Status.idle : DirectoryIndexer.Status.busy;
    }

    @Override
    public Stats stats() {
        // Returns the live counter, not a copy; use the Stats copy constructor to get a snapshot.
        return stats;
    }

    @Override
    public DirectoryIndexer withListener(final Listener listener) {
        listeners.add(listener);
        super.withListener(listener);
        // The listener is also registered with the wrapped indexer, and returning this keeps the
        // counting wrapper in the call chain.
        return this;
    }
}
