/*
 * Turns a single-level indexer into a recursive one by wrapping the caller's strategy. The proxy
 * lists a directory, and each visited subdirectory that passes the filesystem filter is indexed
 * again through this same method, while other entries go to the caller's strategy. Files from
 * every level end up in the one strategy the caller passed.
 */
package ch.iterate.mountainduck.sync.quota;

import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.threading.ThreadPool;
import ch.iterate.mountainduck.fs.FilesystemListFilter;
import ch.iterate.mountainduck.sync.cache.LocalCacheIndexer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RecursiveLocalCacheIndexer implements LocalCacheIndexer {
    private static final Logger log = LogManager.getLogger(RecursiveLocalCacheIndexer.class.getName());

    private final LocalCacheIndexer proxy;

    public RecursiveLocalCacheIndexer(final LocalCacheIndexer proxy) {
        this.proxy = proxy;
    }

    @Override
    public void index(final Path directory, final LocalCacheQuotaStrategy strategy, final ThreadPool.Priority priority) {
        // The caller's priority is not passed on; the proxy and every nested call run at low
        // priority.
        proxy.index(directory, new LocalCacheQuotaStrategy() {
            @Override
            public void visit(final Path file) {
                if(file.isDirectory()) {
                    if(new FilesystemListFilter().accept(file)) {
                        log.debug("Recursively index directory {}", file);
                        index(file, strategy, ThreadPool.Priority.low);
                    }
                    else {
                        // A directory the filter rejects is skipped together with its whole
                        // subtree.
                        log.warn("Skip indexing directory {}", file);
                    }
                }
                else {
                    strategy.visit(file);
                }
            }

            @Override
            public AttributedList<Path> finish() {
                // Delegates unchanged because files from all levels already went to the same
                // strategy.
                return strategy.finish();
            }
        }, ThreadPool.Priority.low);
    }

    @Override
    public void purge(final Path file) throws BackgroundException {
        proxy.purge(file);
    }

    @Override
    public void flush() {
        proxy.flush();
    }

    @Override
    public void shutdown() {
        proxy.shutdown();
    }
}
