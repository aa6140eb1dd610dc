/*
 * Removes a bookmark's local traces in a fixed order: it clears the local cache, then the sync
 * queue, and finally deletes the pairing if the bookmark's protocol offers that feature. The
 * connect mode is read once in the constructor, and it decides which cache and queue cleanup
 * services run. The single-argument constructor runs the cache cleanup with its prompt disabled.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Pairing;
import ch.cyberduck.core.threading.AbstractBackgroundAction;
import ch.iterate.mountainduck.sync.cache.LocalCacheCleanupService;
import ch.iterate.mountainduck.sync.cache.LocalCacheCleanupServiceFactory;
import ch.iterate.mountainduck.sync.queue.SyncQueueCleanupService;
import ch.iterate.mountainduck.sync.queue.SyncQueueCleanupServiceFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UnpairBackgroundAction extends AbstractBackgroundAction<Void> {
    private static final Logger log = LogManager.getLogger(UnpairBackgroundAction.class.getName());

    private final Host bookmark;
    private final LocalCacheCleanupService.Prompt prompt;
    private final ConnectMode mode;

    public UnpairBackgroundAction(final Host bookmark) {
        this(bookmark, LocalCacheCleanupService.Prompt.disabled);
    }

    public UnpairBackgroundAction(final Host bookmark, final LocalCacheCleanupService.Prompt prompt) {
        this.bookmark = bookmark;
        this.prompt = prompt;
        // The mode is read once here, and run() uses this stored value instead of looking it up
        // again.
        this.mode = ConnectMode.get(bookmark);
    }

    @Override
    public Void run() throws BackgroundException {
        // Both cleanup services are chosen by the connect mode the bookmark had when the action
        // was made, so they act on the same storage layout.
        final LocalCacheCleanupService cache = LocalCacheCleanupServiceFactory.get(mode);
        log.warn("Cleanup local cache for {} using {}", bookmark, cache);
        cache.cleanup(bookmark, prompt);
        final SyncQueueCleanupService queue = SyncQueueCleanupServiceFactory.get(mode);
        log.warn("Cleanup sync queue for {} using {}", bookmark, queue);
        queue.cleanup(bookmark);
        final Pairing pairing = bookmark.getProtocol().getFeature(Pairing.class);
        // Protocols without the Pairing feature give null here, so unpairing then only clears the
        // local cache and the sync queue.
        if(null != pairing) {
            pairing.delete(bookmark);
        }
        return null;
    }
}
