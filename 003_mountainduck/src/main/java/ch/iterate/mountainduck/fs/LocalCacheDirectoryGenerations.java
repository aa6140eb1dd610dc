/*
 * Keeps a per-directory generation value as the modification date of that directory's counterpart
 * in the local cache. get reads the date back and increment stamps the current time onto it. clear
 * and remove do nothing, so a generation lives only as that file timestamp.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.iterate.mountainduck.sync.cache.LocalCache;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Store last updated time in local cache
 */
public class LocalCacheDirectoryGenerations implements FilesystemDirectoryGenerations {
    private static final Logger log = LogManager.getLogger(LocalCacheDirectoryGenerations.class.getName());

    private final LocalCache<?> cache;

    public LocalCacheDirectoryGenerations(final LocalCache<?> cache) {
        this.cache = cache;
    }

    @Override
    public Long get(Path directory) {
        return cache.toLocal(directory).attributes().getModificationDate();
    }

    @Override
    public Long increment(final Path directory) {
        // Wall clock milliseconds, matching the unit of the stored modification date.
        final long timestamp = System.currentTimeMillis();
        final Local local = cache.toLocal(directory);
        try {
            local.attributes().setModificationDate(timestamp);
        }
        catch(AccessDeniedException e) {
            // A failed write is only logged. The new timestamp is still returned, so the caller
            // can hold a value that a later get on the same directory does not report.
            log.warn(String.format("Failure updating timestamp for directory %s", local));
        }
        return timestamp;
    }

    @Override
    public void clear() {
    }

    @Override
    public void remove(final Path directory) {
    }
}
