/*
 * Decides whether a cached file that is missing from a remote directory listing may be removed
 * from the local cache, and removes it if so. The delete method runs a chain of guards in a fixed
 * order: metadata timestamp, local-only placeholder state, pending write, pending rename, queued
 * sync, then recorded write errors. It returns false at the first guard that objects. Only when
 * every guard passes does it move the file to the cache trash, report the purged paths to the
 * listener, record a remote delete in the file history and, if the preference is set, post a
 * notification.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.notification.NotificationServiceFactory;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.fs.status.FileStatusService;
import ch.iterate.mountainduck.sync.cache.LocalCache;
import ch.iterate.mountainduck.sync.history.FileHistory;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;
import ch.iterate.mountainduck.sync.status.ErrorStatusService;
import ch.iterate.mountainduck.sync.status.PlaceholderStatusService;
import ch.iterate.mountainduck.sync.status.RenameInProgressStatusService;
import ch.iterate.mountainduck.sync.status.SyncQueueStatusService;
import ch.iterate.mountainduck.sync.status.WriteInProgressStatusService;

import com.dd.plist.NSDictionary;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultCacheDeleteCallback implements CacheDeleteCallback {
    private static final Logger log = LogManager.getLogger(DefaultCacheDeleteCallback.class.getName());

    private final Host bookmark;
    private final SyncQueue queue;
    private final LocalCache<?> cache;
    private final MetadataService<NSDictionary> metadata;
    private final FileHistory history;
    private final SyncQueue.Listener listener;

    public DefaultCacheDeleteCallback(final Host bookmark,
                                      final SyncQueue queue,
                                      final LocalCache<?> cache,
                                      final MetadataService<NSDictionary> metadata,
                                      final FileHistory history,
                                      final SyncQueue.Listener listener) {
        this.bookmark = bookmark;
        this.queue = queue;
        this.cache = cache;
        this.metadata = metadata;
        this.history = history;
        this.listener = listener;
    }

    /**
     * The timestamp guard keeps an older listing from removing a newer cached version. For
     * example, with a request timestamp of 1000 and a stored metadata timestamp of 2000, the
     * comparison 1000 < 2000 holds, so the delete is skipped and false is returned.
     */
    @Override
    public boolean delete(final long timestamp, final Local local, final Path file) throws BackgroundException {
        // Compare file metadata timestamp to metadata from directory listing
        if(timestamp < MetadataStorage.Key.timestamp.toTimestamp(metadata.read(local, MetadataStorage.Key.timestamp))) {
            log.warn(String.format("Skip deleting file %s in cache with later timestamp in metadata than %d", file, timestamp));
            return false;
        }
        // A file whose placeholder state is local is kept whatever the remote listing says.
        switch(new PlaceholderStatusService(cache, metadata).getStatus(local).getState()) {
            case local:
                log.warn(String.format("Skip deleting file %s in cache with local only state", file));
                return false;
        }
        switch(new WriteInProgressStatusService(cache, metadata).getStatus(local).getState()) {
            case inprogress:
                log.warn(String.format("Skip delete of file %s with pending write operation in queue", file));
                return false;
        }
        switch(new RenameInProgressStatusService(cache, metadata).getStatus(local).getState()) {
            case inprogress:
                log.warn(String.format("Skip delete of file %s with pending rename operation in queue", file));
                return false;
        }
        // Unlike the checks above, the sync queue status is looked up by the remote path rather
        // than by the cache file.
        switch(new SyncQueueStatusService(queue, cache, metadata).getStatus(file).getState()) {
            case inprogress:
                log.warn(String.format("Skip delete of file %s with pending sync operation in queue", file));
                return false;
        }
        final FileStatusService.Status error = new ErrorStatusService(cache, metadata).getStatus(file);
        // The label lets the placeholder case below leave the whole error switch, which skips the
        // scan of recorded failures.
        errors:
        switch(error.getState()) {
            case error:
                log.warn(String.format("Error status %s for file %s", error, file));
                // A file placeholder with errors is still deleted, while a directory placeholder
                // only leaves the inner switch and goes on to the failure scan.
                switch(new PlaceholderStatusService(cache, metadata).getStatus(local).getState()) {
                    case placeholder:
                        if(file.isFile()) {
                            // Ignore recorded failures for file placeholder
                            break errors;
                        }
                        break;
                }
                final Set<SerializableOperationException> failures = error.getExceptions();
                // Any recorded failure of a write operation keeps the cached file and returns
                // false; failures of other operations do not block the delete.
                for(SerializableOperationException failure : failures) {
                    final SerializableOperation operation = failure.getOperation();
                    switch(operation.getOperation()) {
                        case write:
                            log.warn(String.format("Skip trashing file %s in cache with error %s for operation %s", local, failure, operation));
                            return false;
                    }
                }
        }
        if(log.isInfoEnabled()) {
            log.info(String.format("Delete file %s in cache no longer found in remote directory listing", file));
        }
        // Move to local trash directory
        final Set<Path> purged = cache.trash(file);
        // Every path returned by trash is reported with the delete operation and an unknown sync
        // state.
        listener.fileStatusChanged(purged, Operation.delete, new FileStatusService.Status(FileStatusService.SyncState.unknown));
        history.add(new FileHistory.Item(file, cache.toMount(file), FileHistory.Item.Origin.remote, Operation.delete));
        if(PreferencesFactory.get().getBoolean("fs.sync.notification.delete")) {
            NotificationServiceFactory.get().notify(BookmarkNameProvider.toString(bookmark), cache.toMount(file).getAbsolute(),
                    LocaleFactory.localizedString("File Deleted", "Disk"),
                    file.getName());
        }
        // Returns false when trash purged nothing, even though the history entry and notification
        // have already been issued.
        return !purged.isEmpty();
    }
}
