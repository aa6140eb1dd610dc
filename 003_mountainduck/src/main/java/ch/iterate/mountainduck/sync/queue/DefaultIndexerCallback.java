/*
 * Decides which opened entries get their folder listing indexed. Directories are passed to the
 * directory indexer along with the read submitter, cache callbacks and reload service; anything
 * else is left to the caller.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.threading.ThreadPool;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.indexer.DirectoryIndexer;
import ch.iterate.mountainduck.indexer.IndexerCallback;
import ch.iterate.mountainduck.service.ReloadService;
import ch.iterate.mountainduck.sync.cache.CacheCallbacks;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Adds directories listing of folders when opened
 */
public class DefaultIndexerCallback implements IndexerCallback {
    private static final Logger log = LogManager.getLogger(DefaultIndexerCallback.class.getName());

    private final DirectoryIndexer indexer;
    private final ReloadService reload;

    /**
     * How the indexer runs the listing; the two shorter constructors use background.
     */
    private final DirectoryIndexer.Action action;

    public DefaultIndexerCallback(final Filesystem fs) {
        this(fs.getIndexer(), fs.getReloadService());
    }

    public DefaultIndexerCallback(final DirectoryIndexer indexer, final ReloadService reload) {
        this(indexer, reload, DirectoryIndexer.Action.background);
    }

    public DefaultIndexerCallback(final DirectoryIndexer indexer,
                                  final ReloadService reload,
                                  final DirectoryIndexer.Action action) {
        this.indexer = indexer;
        this.reload = reload;
        this.action = action;
    }

    @Override
    public boolean index(final Path file, final QueueReadSubmitter read, final CacheCallbacks callbacks) {
        // Passes itself as the indexer callback so the indexer can send further entries back
        // through this method, at low thread pool priority. True tells the caller the entry was
        // submitted; false means it is not a directory and nothing was done.
        if(file.isDirectory()) {
            log.debug("Index directory {}", file);
            // Submit operations
            indexer.index(file, this, read, callbacks, reload, ThreadPool.Priority.low, action);
            return true;
        }
        return false;
    }
}
