/*
 * Answers whether a remote file exists for uploads, using local sync metadata instead of the
 * server while the parent folder's cache entry is valid. The expiry comes from the
 * queue.upload.index.expire.ms preference, the same one SyncQueueUploadFilterAttributesFinder
 * reads. A remote or unknown state adjusts the path's version ID and delegates to the wrapped
 * Find. Otherwise the file's placeholder state decides the answer.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Cache;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Find;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.sync.cache.LocalCache;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.status.CacheExpiryStatusService;
import ch.iterate.mountainduck.sync.status.PlaceholderStatusService;

import org.apache.log4j.Logger;

public final class SyncQueueUploadFilterFindService implements Find {
    private static final Logger log = Logger.getLogger(SyncQueueUploadFilterFindService.class.getName());

    private final Host bookmark;
    private final LocalCache<?> cache;
    private final MetadataService<?> metadata;
    private final Find defaultFinder;

    public SyncQueueUploadFilterFindService(final Host bookmark, final LocalCache<?> cache, final MetadataService<?> metadata, final Find defaultFinder) {
        this.bookmark = bookmark;
        this.cache = cache;
        this.metadata = metadata;
        this.defaultFinder = defaultFinder;
    }

    @Override
    public boolean find(final Path file) throws BackgroundException {
        // The decision depends on the parent folder's cache state, not the file's own.
        switch(new CacheExpiryStatusService(cache, metadata).
                withExpiry(PreferencesFactory.get().getLong("queue.upload.index.expire.ms")).getStatus(file.getParent()).getState()) {
            case unknown:
            case remote:
                // The version ID is changed on the passed Path before delegating, so the caller
                // sees the change. For the first protocol case it is copied from the cache. For
                // every other protocol it is set to null.
                switch(bookmark.getProtocol().getType()) {
                    case dracoon:
                        // Set latest version id that was updated in cache when getting previous list
                        file.attributes().setVersionId(cache.getattr(file).getVersionId());
                        break;
                    default:
                        file.attributes().setVersionId(null);
                }
                return defaultFinder.find(file);
            default:
                log.warn(String.format("Skip reading remote attributes for file %s", file));
                // Unknown and local states mean the file was never synced, so it is reported as
                // absent. Any other state counts as present on the server.
                switch(new PlaceholderStatusService(cache, metadata).getStatus(file).getState()) {
                    case unknown:
                    case local:
                        // No synced file found
                        return false;
                    default:
                        return true;
                }
        }
    }

    /**
     * The cache goes only to the wrapped Find, and this wrapper is returned.
     */
    @Override
    public Find withCache(final Cache<Path> cache) {
        defaultFinder.withCache(cache);
        return this;
    }
}
