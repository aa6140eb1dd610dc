/*
 * Supplies remote attributes for uploads and avoids a server request while the parent folder's
 * cache entry is still valid. The expiry comes from the queue.upload.index.expire.ms preference. A
 * remote or unknown state adjusts the path's version ID and asks the wrapped finder. Otherwise the
 * attributes are deserialized from the file's stored metadata, or PathAttributes.EMPTY is returned
 * when the file was never synced.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Cache;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.AttributesFinder;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.serializer.PathAttributesDictionary;
import ch.iterate.mountainduck.sync.cache.LocalCache;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;
import ch.iterate.mountainduck.sync.status.CacheExpiryStatusService;
import ch.iterate.mountainduck.sync.status.PlaceholderStatusService;

import com.dd.plist.NSDictionary;

import org.apache.log4j.Logger;

public final class SyncQueueUploadFilterAttributesFinder implements AttributesFinder {
    private static final Logger log = Logger.getLogger(SyncQueueUploadFilterAttributesFinder.class.getName());

    private final Host bookmark;
    private final LocalCache<?> cache;
    private final MetadataService<?> metadata;
    private final AttributesFinder defaultFinder;

    public SyncQueueUploadFilterAttributesFinder(final Host bookmark, final LocalCache<?> cache, final MetadataService<?> metadata, final AttributesFinder defaultFinder) {
        this.bookmark = bookmark;
        this.cache = cache;
        this.metadata = metadata;
        this.defaultFinder = defaultFinder;
    }

    @Override
    public PathAttributes find(final Path file) throws BackgroundException {
        // The state is taken from the parent folder, so every file in a folder follows the same
        // branch.
        switch(new CacheExpiryStatusService(cache, metadata).
                withExpiry(PreferencesFactory.get().getLong("queue.upload.index.expire.ms")).getStatus(file.getParent()).getState()) {
            case unknown:
            case remote:
                // file.attributes() is changed in place before the lookup, so the caller's Path
                // keeps the new version ID. For the first protocol case it comes from the cached
                // attributes. For every other protocol it is cleared.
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
                // Unknown and local states mean no synced copy exists, so there is no stored
                // metadata to read.
                switch(new PlaceholderStatusService(cache, metadata).getStatus(file).getState()) {
                    case unknown:
                    case local:
                        // No synced file found
                        log.error(String.format("Missing metadata in cache for %s", file));
                        return PathAttributes.EMPTY;
                    default:
                        // The cache file matching the remote path holds the metadata dictionary
                        // saved for it. That dictionary becomes the returned attributes without
                        // contacting the server.
                        final Local local = cache.toLocal(file);
                        final NSDictionary meta = metadata.read(local, MetadataStorage.Key.metadata);
                        return new PathAttributesDictionary().deserialize(meta);
                }
        }
    }

    /**
     * Only the wrapped finder receives the cache, and this wrapper is returned so calls can be
     * chained.
     */
    @Override
    public AttributesFinder withCache(final Cache<Path> cache) {
        defaultFinder.withCache(cache);
        return this;
    }
}
