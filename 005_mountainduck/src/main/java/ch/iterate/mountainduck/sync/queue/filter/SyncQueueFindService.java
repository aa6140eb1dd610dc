/*
 * Answers whether a file exists without contacting the server while the cached parent directory is
 * still fresh. Freshness is decided the same way as for attributes: a per-call
 * CacheExpiryStatusService keyed on the timestamp metadata, with the expiry from
 * "queue.upload.index.expire.ms". An unknown or expired parent sends the question to the wrapped
 * Find. Otherwise the answer is derived from the file's own placeholder metadata through
 * PlaceholderStatusService.
 */
package ch.iterate.mountainduck.sync.queue.filter;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.ListProgressListener;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Find;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.sync.cache.LocalCache;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;
import ch.iterate.mountainduck.sync.status.CacheExpiryStatusService;
import ch.iterate.mountainduck.sync.status.PlaceholderStatusService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Does not check for actual remote existence unless the cached parent directory
 * has expired or its status is unknown
 */
public final class SyncQueueFindService implements Find {
    private static final Logger log = LogManager.getLogger(SyncQueueFindService.class.getName());

    private final Host bookmark;
    private final LocalCache cache;
    private final MetadataService metadata;
    private final Find finder;

    public SyncQueueFindService(final Host bookmark, final LocalCache<?> cache,
                                final MetadataService<?> metadata, final Find finder) {
        this.bookmark = bookmark;
        this.cache = cache;
        this.metadata = metadata;
        this.finder = finder;
    }

    @Override
    public boolean find(Path file, ListProgressListener listener) throws BackgroundException {
        switch(new CacheExpiryStatusService(MetadataStorage.Key.timestamp, cache, metadata)
                .withExpiry(PreferencesFactory.get().getLong("queue.upload.index.expire.ms"))
                .getStatus(file.getParent())
                .getState()) {
            case unknown:
            case remote:
                return finder.find(file);
            // Covers a parent state of local or placeholder, so no remote request is made.
            default:
                log.warn(String.format("Skip reading remote attributes for file %s", file));
                // Determine existence from local placeholder status
                switch(new PlaceholderStatusService(cache, metadata).getStatus(file).getState()) {
                    // unknown means the cache copy has neither a metadata entry nor a file. local
                    // means a cache file without metadata. Both count as absent on the server.
                    // placeholder and synced both have a metadata entry and count as existing.
                    case unknown:
                    case local:
                        return false;
                    default:
                        return true;
                }
        }
    }
}
