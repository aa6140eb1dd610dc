/*
 * Connects directory indexing to a DirectoryIndexer. The index method hands each directory to the
 * indexer at low thread priority, passing itself as the callback together with the reload service
 * and the configured action.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.threading.ThreadPool;
import ch.iterate.mountainduck.indexer.DirectoryIndexer;
import ch.iterate.mountainduck.indexer.IndexerCallback;
import ch.iterate.mountainduck.service.ReloadService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultIndexerCallback implements IndexerCallback {
    private static final Logger log = LogManager.getLogger(DefaultIndexerCallback.class.getName());

    private final DirectoryIndexer indexer;
    private final ReloadService reload;
    private final DirectoryIndexer.Action action;

    /**
     * Without an explicit action, the background action is used.
     */
    public DefaultIndexerCallback(final DirectoryIndexer indexer, final ReloadService reload) {
        this(indexer, reload, DirectoryIndexer.Action.background);
    }

    public DefaultIndexerCallback(final DirectoryIndexer indexer, final ReloadService reload, final DirectoryIndexer.Action action) {
        this.indexer = indexer;
        this.reload = reload;
        this.action = action;
    }

    @Override
    public boolean index(final Local local, final Path file) {
        // Only directories are indexed
        if(file.isDirectory()) {
            if(log.isDebugEnabled()) {
                log.debug(String.format("Index directory %s", file));
            }
            try {
                // Returns true once the indexer accepts the request. A BackgroundException is
                // logged and reported as false rather than thrown.
                indexer.index(file, ThreadPool.Priority.low, this, reload, action);
                return true;
            }
            catch(BackgroundException e) {
                log.warn(String.format("Unhandled failure %s", e));
                return false;
            }
        }
        // Paths that are not directories are ignored and yield false.
        return false;
    }
}
