/*
 * Decorator base that forwards every DirectoryIndexer call unchanged to the wrapped indexer, so
 * subclasses override only the calls they need to intercept. Routing the six-argument index
 * through the seven-argument one gives subclasses a single override point for all index calls.
 */
package ch.iterate.mountainduck.indexer;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.threading.ThreadPool;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.service.ReloadService;
import ch.iterate.mountainduck.sync.cache.CacheCallbacks;
import ch.iterate.mountainduck.sync.queue.QueueReadSubmitter;

public class ProxyDirectoryIndexer implements DirectoryIndexer {
    /**
     * Set once in the constructor and used as the target of every forwarded call.
     */
    private final DirectoryIndexer proxy;

    public ProxyDirectoryIndexer(DirectoryIndexer proxy) {
        this.proxy = proxy;
    }

    /**
     * The six-argument form runs as a background action through the seven-argument form, so
     * subclasses overriding that form see every index call.
     */
    @Override
    public void index(Path directory, IndexerCallback index, QueueReadSubmitter read, CacheCallbacks cache, ReloadService reload, ThreadPool.Priority priority) {
        this.index(directory, index, read, cache, reload, priority, Action.background);
    }

    @Override
    public void index(Path directory, IndexerCallback index, QueueReadSubmitter read, CacheCallbacks cache, ReloadService reload, ThreadPool.Priority priority, Action action) {
        proxy.index(directory, index, read, cache, reload, priority, action);
    }

    @Override
    public void cache(final Path file, final QueueReadSubmitter read, final CacheCallbacks cache, IndexerCallback index) {
        proxy.cache(file, read, cache, index);
    }

    @Override
    public void purge(final Path file, final CacheCallbacks callbacks) {
        proxy.purge(file, callbacks);
    }

    @Override
    public void flush() throws BackgroundException {
        proxy.flush();
    }

    @Override
    public void shutdown() {
        proxy.shutdown();
    }

    @Override
    public void pause(Filesystem.Pause reason) {
        proxy.pause(reason);
    }

    @Override
    public void resume(Filesystem.Resume reason) {
        proxy.resume(reason);
    }

    @Override
    public Status getStatus() {
        return proxy.getStatus();
    }

    @Override
    public Stats stats() {
        return proxy.stats();
    }

    @Override
    public DirectoryIndexer withListener(Listener listener) {
        // Returns whatever the wrapped indexer returns, not this wrapper, so further calls chained
        // on the result bypass this decorator; StatsDirectoryIndexer overrides this to return
        // itself.
        return proxy.withListener(listener);
    }
}
