/*
 * Wraps another directory indexer so that indexing also descends into subdirectories. Lifecycle,
 * status, cache and purge calls pass to the wrapped indexer unchanged. Only index differs: it
 * wraps the caller's visitor in the nested callback. For each directory the callback visits, it
 * checks the placeholder state and, for synced directories, the metadata conflict resolution.
 * Depending on the result it calls back into this indexer for that directory. Because the callback
 * holds this decorator, each recursive call wraps the visitor again, so descent continues level by
 * level while directories qualify.
 */
package ch.iterate.mountainduck.sync.indexer;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.threading.ThreadPool;
import ch.iterate.mountainduck.fs.status.FileStatusService;
import ch.iterate.mountainduck.indexer.DirectoryIndexer;
import ch.iterate.mountainduck.indexer.DirectoryIndexerVisitorCallback;
import ch.iterate.mountainduck.service.ReloadService;
import ch.iterate.mountainduck.sync.cache.LocalCache;
import ch.iterate.mountainduck.sync.conflict.MetadataConflictResolutionStrategy;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.status.PlaceholderStatusService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RecursiveDirectoryIndexer implements DirectoryIndexer {

    /**
     * Bookmark handed on to each visitor, where it feeds conflict resolution.
     */
    private final Host bookmark;
    private final DirectoryIndexer proxy;
    private final LocalCache<?> cache;
    private final MetadataService<?> metadata;

    public RecursiveDirectoryIndexer(final Host bookmark, final DirectoryIndexer proxy, final LocalCache<?> local, final MetadataService<?> metadata) {
        this.bookmark = bookmark;
        this.proxy = proxy;
        this.cache = local;
        this.metadata = metadata;
    }

    @Override
    public void shutdown() {
        proxy.shutdown();
    }

    @Override
    public void pause(final Status cause, final BackgroundException failure) {
        proxy.pause(cause, failure);
    }

    @Override
    public void resume() {
        proxy.resume();
    }

    @Override
    public Status getStatus() {
        return proxy.getStatus();
    }

    @Override
    public Stats stats() {
        return proxy.stats();
    }

    /**
     * Registers the listener on the wrapped indexer but returns this decorator, so chained calls
     * keep the recursive behaviour.
     */
    @Override
    public DirectoryIndexer withListener(final Listener listener) {
        proxy.withListener(listener);
        return this;
    }

    @Override
    public void flush() {
        proxy.flush();
    }

    @Override
    public void index(final Path directory, final DirectoryIndexerVisitorCallback visitor, final ThreadPool.Priority priority, final ReloadService reload) throws BackgroundException {
        // The caller's priority is ignored: every request through this decorator runs at low
        // priority. The caller's visitor is wrapped so that subdirectories it meets are indexed
        // too.
        proxy.index(directory, new RecursiveDirectoryIndexerVisitorCallback(this, bookmark, cache, metadata, visitor, reload), ThreadPool.Priority.low, reload);
    }

    @Override
    public void cache(final Path file, final DirectoryIndexerVisitorCallback visitor) {
        // Caching passes the visitor unwrapped, so it never triggers any descent.
        proxy.cache(file, visitor);
    }

    @Override
    public void purge(final Path file) {
        proxy.purge(file);
    }

    /**
     * Visitor that recurses into a subdirectory before passing it on. Directories that are not
     * synced are forwarded without being indexed. Synced directories whose conflict resolution
     * gives local, equal or unknown are neither indexed nor forwarded.
     */
    public static final class RecursiveDirectoryIndexerVisitorCallback implements DirectoryIndexerVisitorCallback {
        private static final Logger log = LogManager.getLogger(RecursiveDirectoryIndexerVisitorCallback.class.getName());

        /**
         * Target of recursive index calls; when built by the enclosing index method this is that
         * decorator, so each level wraps the visitor again.
         */
        private final DirectoryIndexer indexer;
        private final Host bookmark;
        private final LocalCache<?> cache;
        private final MetadataService<?> metadata;
        /**
         * Visitor that receives every file and every forwarded directory.
         */
        private final DirectoryIndexerVisitorCallback proxy;
        private final ReloadService reload;

        public RecursiveDirectoryIndexerVisitorCallback(final DirectoryIndexer indexer, final Host bookmark, final LocalCache<?> cache,
                                                        final MetadataService<?> metadata, final DirectoryIndexerVisitorCallback proxy, final ReloadService reload) {
            this.indexer = indexer;
            this.bookmark = bookmark;
            this.cache = cache;
            this.metadata = metadata;
            this.proxy = proxy;
            this.reload = reload;
        }

        @Override
        public void visit(final Path file) {
            if(file.isDirectory()) {
                // The state comes from a status service built per visited directory over the
                // shared cache and metadata.
                final FileStatusService.SyncState state = new PlaceholderStatusService(cache, metadata).getStatus(file).getState();
                switch(state) {
                    case synced:
                        // only recurse into synced directories where conflict resolution does not favour the local copy or report no change
                        switch(new MetadataConflictResolutionStrategy(bookmark, metadata).resolve(AbstractPath.Type.directory, cache.toLocal(file), file.attributes())) {
                            // Any resolution result not listed in these cases falls through to the
                            // recursive index call below.
                            case local:
                            case equal:
                            case unknown:
                                if(log.isWarnEnabled()) {
                                    log.warn(String.format("Skip indexing directory %s with attributes %s", file, file.attributes()));
                                }
                                return;
                        }
                        if(log.isDebugEnabled()) {
                            log.debug(String.format("Recursively index directory %s", file));
                        }
                        try {
                            // Indexing of the subdirectory is requested before the directory
                            // itself is forwarded to the wrapped visitor.
                            indexer.index(file, proxy, ThreadPool.Priority.low, reload);
                        }
                        catch(BackgroundException e) {
                            log.warn(String.format("Unhandled failure %s", e));
                        }
                        break;
                    default:
                        if(log.isDebugEnabled()) {
                            log.debug(String.format("Skip indexing directory %s with state %s", file, state));
                        }
                        // The directory is not recursed into but is still handed to the wrapped
                        // visitor.
                        break;
                }
            }
            // Files always reach here. Directories reach here after being recursed into or when not synced.
            proxy.visit(file);
        }

        /**
         * Completion of a directory is forwarded unchanged.
         */
        @Override
        public void finish(final Path directory) {
            proxy.finish(directory);
        }
    }
}
