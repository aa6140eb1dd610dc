/*
 * No-op DirectoryIndexer: every indexing, caching, purging and lifecycle call returns without
 * effect, and it always reports an idle status with the shared zero stats.
 */
package ch.iterate.mountainduck.indexer;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.threading.ThreadPool;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.service.ReloadService;
import ch.iterate.mountainduck.sync.cache.CacheCallbacks;
import ch.iterate.mountainduck.sync.queue.QueueReadSubmitter;

public class DisabledDirectoryIndexer implements DirectoryIndexer {

    @Override
    public void flush() {

    }

    @Override
    public void index(final Path file, final IndexerCallback index, final QueueReadSubmitter read, final CacheCallbacks cache, ReloadService reload, ThreadPool.Priority priority, DirectoryIndexer.Action action) {
    }

    @Override
    public void cache(final Path file, final QueueReadSubmitter read, final CacheCallbacks cache, IndexerCallback index) {
    }

    @Override
    public void purge(final Path file, final CacheCallbacks callbacks) {
    }

    @Override
    public void shutdown() {
    }

    @Override
    public void pause(final Filesystem.Pause reason) {
    }

    @Override
    public void resume(final Filesystem.Resume reason) {
    }

    @Override
    public DirectoryIndexer.Status getStatus() {
        return DirectoryIndexer.Status.idle;
    }

    @Override
    public DirectoryIndexer.Stats stats() {
        // Returns the shared IDLE instance instead of allocating a new object per call.
        return DirectoryIndexer.Stats.IDLE;
    }

    @Override
    public DirectoryIndexer withListener(DirectoryIndexer.Listener listener) {
        // The listener is not retained, so it never receives status changes; returning this keeps
        // call chains on the same no-op instance.
        return this;
    }
}
