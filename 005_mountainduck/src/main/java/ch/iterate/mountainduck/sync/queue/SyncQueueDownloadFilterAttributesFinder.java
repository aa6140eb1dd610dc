/*
 * Supplies remote attributes to the download filter, skipping the server lookup while the parent
 * folder's cache entry has not expired. The expiry comes from the queue.download.index.expire.ms
 * preference. A remote or unknown state delegates to the wrapped finder. Any other state returns a
 * copy of the attributes already on the path, adjusted by protocol type.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.AttributesFinder;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.sync.cache.LocalCache;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.status.CacheExpiryStatusService;

import org.apache.log4j.Logger;

public class SyncQueueDownloadFilterAttributesFinder implements AttributesFinder {
    private static final Logger log = Logger.getLogger(SyncQueueDownloadFilterAttributesFinder.class.getName());

    private final Host bookmark;
    private final LocalCache<?> cache;
    private final MetadataService<?> metadata;
    private final AttributesFinder defaultFinder;

    public SyncQueueDownloadFilterAttributesFinder(final Host bookmark, final LocalCache<?> cache, final MetadataService<?> metadata,
                                                   final AttributesFinder defaultFinder) {
        this.bookmark = bookmark;
        this.cache = cache;
        this.metadata = metadata;
        this.defaultFinder = defaultFinder;
    }

    @Override
    public PathAttributes find(final Path file) throws BackgroundException {
        // Expiry is judged on the parent folder, so all files in one folder share the same
        // decision.
        switch(new CacheExpiryStatusService(cache, metadata).
                withExpiry(PreferencesFactory.get().getLong("queue.download.index.expire.ms")).getStatus(file.getParent()).getState()) {
            case remote:
            case unknown:
                // The remote and unknown states always go to the server through the wrapped
                // finder.
                return defaultFinder.find(file);
            default:
                log.warn(String.format("Skip reading remote attributes for file %s", file));
                // The copy is returned, so changes to attr do not touch file.attributes().
                final PathAttributes attr = new PathAttributes(file.attributes());
                // For the first protocol case the version ID is taken from the cached attributes
                // of the file. For every other protocol the returned copy carries no version ID.
                switch(bookmark.getProtocol().getType()) {
                    case dracoon:
                        // Set latest version id that was updated in cache when getting previous list
                        file.attributes().setVersionId(cache.getattr(file).getVersionId());
                        break;
                    default:
                        // Disable conflict checking by version ID
                        attr.setVersionId(null);
                }
                return attr;
        }
    }
}
