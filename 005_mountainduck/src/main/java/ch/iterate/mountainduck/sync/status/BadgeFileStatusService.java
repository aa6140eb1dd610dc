/*
 * Keeps a bounded LRU cache of sync statuses per file in front of a DefaultSyncFileStatusService.
 * Cache entries come either from reset, which records a state passed in from outside, or from
 * loadStatus, which asks the wrapped service for a recursive status. getStatus returns a cached
 * entry when there is one. On a miss, recursive requests go through the loading cache and store
 * the result, while other requests go straight to the wrapped service and are not cached.
 */
package ch.iterate.mountainduck.sync.status;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.cache.LRUCache;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.fs.FilesystemCacheReference;
import ch.iterate.mountainduck.sync.cache.CacheFindCallback;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.option.SyncOption;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

import java.util.EnumSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Display a background overlay badge on an icon to show synchronisation status.
 */
public class BadgeFileStatusService implements FileStatusService {
    private static final Logger log = LogManager.getLogger(BadgeFileStatusService.class.getName());

    private final Preferences preferences
            = PreferencesFactory.get();

    private final FileStatusService proxy;

    /**
     * Keys are new FilesystemCacheReference objects built from the Path on each call; the cache is
     * created with loadStatus as its loader, and its size limit comes from a preference.
     */
    private final LRUCache<FilesystemCacheReference, Status> badges
            = LRUCache.usingLoader(this::loadStatus, PreferencesFactory.get().getLong("nativity.badge.cache.size"));

    public BadgeFileStatusService(final SyncQueue queue,
                                  final CacheFindCallback cache,
                                  final MetadataService<Path> metadata,
                                  final SyncOption option) {
        this.proxy = new DefaultSyncFileStatusService(queue, cache, metadata, option);
    }

    @Override
    public Status reset(final Path file, final Status status) {
        log.debug("Set status {} for file {}", status, file);
        final Status previous;
        // Checking contains first means reading the previous value does not go through the loader
        // and start a full status query.
        if(badges.contains(new FilesystemCacheReference(file))) {
            previous = badges.get(new FilesystemCacheReference(file));
        }
        else {
            // A file with no cached entry reports unknown as its previous status.
            previous = new Status(SyncState.unknown);
        }
        // With the preference on, an unknown state evicts the entry so the next recursive lookup
        // reloads it, and any other state is stored; with it off, every reset evicts, so the cache
        // holds only loaded statuses.
        if(preferences.getBoolean("nativity.badge.cache.reset.enable")) {
            switch(status.getState()) {
                case unknown:
                    log.debug("Reset cached status for file {}", file);
                    badges.remove(new FilesystemCacheReference(file));
                    break;
                default:
                    log.debug("Set cached status {} for file {}", status, file);
                    badges.put(new FilesystemCacheReference(file), status);
            }
        }
        else {
            badges.remove(new FilesystemCacheReference(file));
        }
        // Returns the status cached before this call, not the one just set.
        return previous;
    }

    @Override
    public Status getStatus(final Path file, final EnumSet<Status.Flags> flags) {
        if(badges.contains(new FilesystemCacheReference(file))) {
            return badges.get(new FilesystemCacheReference(file));
        }
        // A recursive miss is filled by loadStatus and kept in the cache; a non-recursive miss is
        // computed by the wrapped service each time.
        if(flags.contains(Status.Flags.recursive)) {
            Status status = badges.get(new FilesystemCacheReference(file));
            log.trace("Return status {} for file {}", status, file);
            return status;
        }
        else {
            return proxy.getStatus(file, flags);
        }
    }

    private Status loadStatus(final FilesystemCacheReference reference) {
        final Path file = reference.getFile();
        final Status status = proxy.getStatus(file, EnumSet.of(Status.Flags.recursive));
        log.debug("Load status {} for file {}", status, file);
        return status;
    }
}
