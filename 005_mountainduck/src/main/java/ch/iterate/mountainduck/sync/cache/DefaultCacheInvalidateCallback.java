/*
 * Forwards invalidation of a remote path to the cache.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.service.ReloadService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultCacheInvalidateCallback implements CacheInvalidateCallback {
    private static final Logger log = LogManager.getLogger(DefaultCacheInvalidateCallback.class.getName());

    private final LocalCache<?> cache;

    public DefaultCacheInvalidateCallback(final LocalCache<?> cache) {
        this.cache = cache;
    }

    /**
     * The kind of change is ignored, so every change triggers the same cache invalidation for the
     * file.
     */
    public void invalidate(final Path file, final ReloadService.Change change) {
        log.debug("Invalidate {}", file);
        cache.invalidate(file);
    }
}
