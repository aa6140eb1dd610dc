/*
 * Lists the cached entries of one directory and hands each eligible file to a quota strategy in
 * the calling thread, and purges single files from the local cache. index drops placeholders,
 * entries the sync option keeps offline and symbolic links before visiting; calling the strategy's
 * finish is left to the caller. purge looks up the local cache file and, for an existing file,
 * optionally notifies the user before handing both paths to the sync operations. Nothing is
 * queued, so flush and shutdown have no work to do.
 */
package ch.iterate.mountainduck.sync.quota;

import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.notification.NotificationService;
import ch.cyberduck.core.notification.NotificationServiceFactory;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.threading.ThreadPool;
import ch.cyberduck.core.transfer.TransferItem;
import ch.iterate.mountainduck.fs.MountResolver;
import ch.iterate.mountainduck.sync.SyncOperations;
import ch.iterate.mountainduck.sync.cache.CacheFindCallback;
import ch.iterate.mountainduck.sync.cache.LocalCacheIndexer;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.option.SyncOption;
import ch.iterate.mountainduck.sync.queue.SyncQueue;
import ch.iterate.mountainduck.sync.status.PlaceholderStatusService;

import java.util.List;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BlockingLocalCacheQuotaIndexer implements LocalCacheIndexer {
    private static final Logger log = LogManager.getLogger(BlockingLocalCacheQuotaIndexer.class.getName());

    private final Host bookmark;
    private final MetadataService<Path> metadata;
    /**
     * Source of cached entries: list gives the cached items under a directory and find maps a
     * remote path to its local cache file.
     */
    private final CacheFindCallback cache;
    private final SyncQueue queue;
    private final NotificationService notifications
            = NotificationServiceFactory.get();

    /**
     * Files this option includes count as kept offline and never reach the strategy.
     */
    private final SyncOption option;
    private final MountResolver resolver;
    private final SyncOperations sync;

    public BlockingLocalCacheQuotaIndexer(final Host bookmark, final SyncOption option, final SyncQueue queue,
                                          final MetadataService<Path> metadata, final CacheFindCallback cache,
                                          final MountResolver resolver, final SyncOperations sync) {
        this.bookmark = bookmark;
        this.option = option;
        this.metadata = metadata;
        this.cache = cache;
        this.queue = queue;
        this.resolver = resolver;
        this.sync = sync;
    }

    /**
     * Nothing to release, since index and purge run entirely in the calling thread.
     */
    @Override
    public void shutdown() {

    }

    @Override
    public void index(final Path directory, final LocalCacheQuotaStrategy strategy, final ThreadPool.Priority priority) {
        if(log.isInfoEnabled()) {
            log.debug("Index directory {} with callback {}", directory, strategy);
        }
        try {
            // The returned list must be modifiable because placeholders are removed from it in
            // place.
            List<TransferItem> list = cache.list(directory);
            list.removeIf(new Predicate<TransferItem>() {
                @Override
                public boolean test(TransferItem item) {
                    final Path file = item.remote;
                    // Ignore placeholder status files
                    switch(new PlaceholderStatusService(metadata).getStatus(file).getState()) {
                        // Only the placeholder state removes an entry; every other state falls
                        // through and keeps it.
                        case placeholder:
                            log.debug("Skip placeholder {}", file);
                            return true;
                    }
                    return false;
                }
            });
            for(TransferItem item : list) {
                final Path next = item.remote;
                if(option.include(next)) {
                    // File marked as kept
                    log.debug("Skip {} as marked to keep offline", next);
                    continue;
                }
                // Symbolic links are skipped before visiting, so strategies never see them.
                if(next.isSymbolicLink()) {
                    log.debug("Skip symlink {}", next);
                    continue;
                }
                // Runs synchronously, so all visits for this directory have happened when index
                // returns.
                strategy.visit(next);
            }
        }
        catch(BackgroundException e) {
            // A listing failure is logged and swallowed; the strategy then gets no visits for this
            // directory and the caller sees no error.
            log.error("Failure {} listing directory {}", e, directory);
        }
    }

    @Override
    public void purge(final Path file) throws BackgroundException {
        // find resolves the local cache file for the remote path, which _purge checks before doing
        // anything.
        this._purge(file, cache.find(file));
    }

    /**
     * Nothing to wait for because index visits synchronously.
     */
    @Override
    public void flush() {
    }

    private void _purge(final Path file, final Local local) throws BackgroundException {
        // Purges only when a local copy exists and the remote entry is a file; directories and
        // missing cache files are left alone without error.
        if(local.exists() && file.isFile()) {
            // The optional notification is shown before purging and names the mounted path
            // obtained from the resolver.
            if(PreferencesFactory.get().getBoolean("fs.sync.notification.purge")) {
                notifications.notify(BookmarkNameProvider.toString(bookmark),
                        resolver.resolve(file).getAbsolute(),
                        LocaleFactory.localizedString("File Purged", "Disk"), file.getName(),
                        LocaleFactory.localizedString("Show", "Localizable"));
            }
            log.warn("Truncate file {} in cache", local);
            // A failing purge propagates as BackgroundException to the caller.
            sync.purge(local, file);
        }
    }
}
