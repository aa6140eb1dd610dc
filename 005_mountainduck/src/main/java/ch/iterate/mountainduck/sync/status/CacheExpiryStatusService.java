/*
 * Classifies a path by how old a timestamp is, stored under the configured metadata key on the
 * path's cache copy. getStatus checks in this order: a placeholder key gives placeholder; an unset
 * expiry gives unknown; a missing cache file or timestamp gives unknown; an age at or past the
 * expiry gives remote; anything younger gives local. Callers must call withExpiry before
 * getStatus, or every path without a placeholder key comes back unknown.
 */
package ch.iterate.mountainduck.sync.status;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.status.FileStatusService;
import ch.iterate.mountainduck.sync.cache.LocalCache;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CacheExpiryStatusService implements FileStatusService {
    private static final Logger log = LogManager.getLogger(CacheExpiryStatusService.class.getName());

    private final LocalCache cache;

    private final MetadataService metadataService;

    private final MetadataStorage.Key key;

    /**
     * -1 means no expiry is configured. Passing -1 to withExpiry has the same effect.
     */
    private long expiry = -1;

    public CacheExpiryStatusService(MetadataStorage.Key key, final LocalCache<?> cache, final MetadataService<?> metadataService) {
        this.key = key;
        this.cache = cache;
        this.metadataService = metadataService;
    }

    @Override
    public Status getStatus(final Path file) {
        // Runs before the expiry check, so placeholders report placeholder even when no expiry is
        // set.
        if(metadataService.read(cache.toLocal(file), MetadataStorage.Key.placeholder) != null) {
            return new Status(SyncState.placeholder);
        }
        if(-1 == expiry) {
            log.warn("Expiry not set");
            return new Status(SyncState.unknown);
        }
        // A result of -1 is treated as "no timestamp". It comes from read when the cache copy is
        // missing, and it may also come from key.toTimestamp.
        final long read = this.read(file);
        if(-1 == read) {
            if(log.isWarnEnabled()) {
                log.warn(String.format("Missing key %s for file %s", key, file));
            }
            return new Status(SyncState.unknown);
        }
        // Check whether timestamp is within cache limit
        final long elapsed = System.currentTimeMillis() - read;
        // Example: with an expiry of 60000 ms, a timestamp written 60000 ms ago gives remote, and
        // one written 59999 ms ago gives local. If the clock has moved backwards, elapsed is
        // negative and the result is local.
        if(elapsed >= expiry) {
            if(log.isWarnEnabled()) {
                log.warn(String.format("Local cache expired for %s. Return status %s", file, SyncState.remote));
            }
            return new Status(SyncState.remote);
        }
        return new Status(SyncState.local);
    }

    /**
     * Protected so subclasses can supply the timestamp another way. It checks that the cache file
     * exists before reading its metadata.
     */
    protected long read(final Path file) {
        final Local local = cache.toLocal(file);
        if(!local.exists()) {
            if(log.isWarnEnabled()) {
                log.warn(String.format("File %s no longer found in cache", file));
            }
            return -1;
        }
        return key.toTimestamp(metadataService.read(local, key));
    }

    /**
     * Returns this so it can be chained directly into getStatus.
     */
    public CacheExpiryStatusService withExpiry(final long expiry) {
        if(log.isDebugEnabled()) {
            log.debug(String.format("Use expiry %d", expiry));
        }
        this.expiry = expiry;
        return this;
    }
}
