/*
 * Decides for each file whether its attributes come from the remote server, through the wrapped
 * finder, or from the local cache. The choice depends on the state of the file's parent directory
 * in the cache. find builds a fresh CacheExpiryStatusService on every call, using the timestamp
 * metadata key and the expiry from the "queue.upload.index.expire.ms" preference. Only when the
 * parent is unknown or expired does the remote lookup happen.
 */
package ch.iterate.mountainduck.sync.queue.filter;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.ListProgressListener;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.AttributesFinder;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.sync.cache.LocalCache;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;
import ch.iterate.mountainduck.sync.status.CacheExpiryStatusService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads attributes from the local cache unless the cached parent directory has expired or its status is unknown.
 */
public final class SyncQueueAttributesFinder implements AttributesFinder {
    private static final Logger log = LogManager.getLogger(SyncQueueAttributesFinder.class.getName());

    private final Host bookmark;
    private final LocalCache cache;
    private final MetadataService metadata;
    private final AttributesFinder finder;

    public SyncQueueAttributesFinder(final Host bookmark, final LocalCache<?> cache,
                                     final MetadataService<?> metadata, final AttributesFinder finder) {
        this.bookmark = bookmark;
        this.cache = cache;
        this.metadata = metadata;
        this.finder = finder;
    }

    @Override
    public PathAttributes find(Path file, ListProgressListener listener) throws BackgroundException {
        // The expiry preference is read again on each call, so a changed value takes effect on the
        // next lookup. No status service is kept between calls.
        switch(new CacheExpiryStatusService(MetadataStorage.Key.timestamp, cache, metadata)
                .withExpiry(PreferencesFactory.get().getLong("queue.upload.index.expire.ms"))
                .getStatus(file.getParent())
                .getState()) {
            case unknown:
            case remote:
                return finder.find(file);
            // Reached for local, where the parent's timestamp is younger than the expiry, and for
            // placeholder, where the parent carries a placeholder key. The placeholder check runs
            // before any expiry check.
            default:
                log.warn(String.format("Skip reading remote attributes for file %s", file));
                // Return cached attributes
                return cache.getattr(file);
        }
    }
}
