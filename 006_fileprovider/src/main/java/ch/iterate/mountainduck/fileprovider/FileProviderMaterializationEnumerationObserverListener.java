/*
 * Keeps local metadata and per-file status in line with what the system has materialized or
 * evicted. Materialized items lose their placeholder flag and are reported under a read operation:
 * files as synced, folders as unknown. Evicted items that still have metadata are flagged as
 * placeholders, reported under purge with placeholder status, and have their cached versions
 * invalidated. Identifiers are resolved to paths through the file id mapper, and unresolvable ones
 * are logged and skipped. When enumeration completes, the indexer status is set to idle.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.binding.foundation.NSData;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.NotfoundException;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.fs.FileidMapper;
import ch.iterate.mountainduck.indexer.DirectoryIndexer;
import ch.iterate.mountainduck.service.BackgroundStatusListener;
import ch.iterate.mountainduck.sync.cache.CacheInvalidateCallback;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;
import ch.iterate.mountainduck.sync.queue.Operation;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

import com.dd.plist.NSDictionary;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileProviderMaterializationEnumerationObserverListener implements FileProviderMaterializationEnumerationObserver.Listener {
    private static final Logger log = LogManager.getLogger(FileProviderMaterializationEnumerationObserverListener.class.getName());

    private final MetadataService<String> metadata;
    private final FileidMapper<String> fileid;
    private final CacheInvalidateCallback signal;
    private final SyncQueue.Listener status;
    private final BackgroundStatusListener listener;

    public FileProviderMaterializationEnumerationObserverListener(final MetadataService<String> metadata,
                                                                  final FileidMapper<String> fileid,
                                                                  final CacheInvalidateCallback signal,
                                                                  final SyncQueue.Listener status,
                                                                  final BackgroundStatusListener listener) {
        this.metadata = metadata;
        this.fileid = fileid;
        this.signal = signal;
        this.status = status;
        this.listener = listener;
    }

    @Override
    public void didMaterializeItems(final List<NSFileProviderItem> items) {
        // Linked sets drop duplicate paths while keeping the order in which items arrived.
        final Set<Path> files = new LinkedHashSet<Path>();
        final Set<Path> folders = new LinkedHashSet<Path>();
        for(NSFileProviderItem item : items) {
            log.debug("Materialized item {}", item.itemIdentifier());
            // The flag is removed before path lookup, so an item whose identifier cannot be
            // resolved still loses it.
            metadata.delete(item.itemIdentifier(), MetadataStorage.Key.placeholder);
            // Each resolved path goes into the folders set or the files set depending on
            // isDirectory, so the two groups can be reported with different states.
            apply(item.itemIdentifier(), file -> (file.isDirectory() ? folders : files).add(file));
        }
        // Notify online state
        notify(files, Operation.read, new FileStatusService.Status(FileStatusService.SyncState.synced));
        // Folders are reported with unknown state instead of synced.
        notify(folders, Operation.read, new FileStatusService.Status(FileStatusService.SyncState.unknown));
    }

    @Override
    public void didEvictItems(final List<String> itemIdentifiers) {
        final Set<Path> evicted = new LinkedHashSet<Path>();
        for(String itemIdentifier : itemIdentifiers) {
            // No remaining metadata is taken to mean the item was deleted rather than evicted. It
            // gets no placeholder flag, no status change and no cache invalidation.
            if(null == metadata.read(itemIdentifier, MetadataStorage.Key.metadata)) {
                // No metadata left for item
                log.debug("Deleted item {}", itemIdentifier);
            }
            else {
                // Evicted
                log.debug("Evicted item {}", itemIdentifier);
                // Flag for lazy loading of the data
                metadata.write(itemIdentifier, MetadataStorage.Key.placeholder, new NSDictionary());
                // The flag is written before resolving, so it is set even when the identifier
                // cannot be mapped to a path.
                apply(itemIdentifier, evicted::add);
            }
        }
        // Offline state will be indicated by the item status
        notify(evicted, Operation.purge, new FileStatusService.Status(FileStatusService.SyncState.placeholder));
        // Invalidate cached versions
        evicted.forEach(signal::invalidate);
    }

    private void notify(final Set<Path> files, final Operation operation, final FileStatusService.Status state) {
        // Empty sets skip the status call, so a page with no resolvable items sends no
        // notification.
        if(!files.isEmpty()) {
            status.fileStatusChanged(files,
                    operation, state);
        }
    }

    private void apply(final String itemIdentifier, final Consumer<Path> callback) {
        try {
            // On NotfoundException the callback is not invoked and the item is left out of the
            // sets.
            final Path file = fileid.reverse(itemIdentifier);
            callback.accept(file);
        }
        catch(NotfoundException e) {
            log.warn("Failure {} finding item with identifier {}", e, itemIdentifier);
        }
    }

    @Override
    public void finishWithPage(final NSData page) {
        log.debug("Finish with page {}", page);
        // Signal completed indexing
        listener.refresh(DirectoryIndexer.Status.idle);
    }
}
