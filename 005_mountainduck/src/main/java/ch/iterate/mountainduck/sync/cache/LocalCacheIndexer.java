package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.threading.ThreadPool;
import ch.iterate.mountainduck.sync.quota.LocalCacheQuotaStrategy;

public interface LocalCacheIndexer {
    /**
     * @param file     Indexing base
     * @param strategy Quota strategy
     * @param priority Apply priority for this item
     */
    void index(Path file, LocalCacheQuotaStrategy strategy, ThreadPool.Priority priority);

    /**
     * @param file File to purge
     */
    void purge(Path file) throws BackgroundException;

    /**
     * Has no documented contract here.
     */
    void flush();

    /**
     * Stop indexing
     */
    void shutdown();
}
