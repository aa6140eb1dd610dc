/*
 * Decorates another set of cache callbacks and checks sync state before passing placeholder,
 * delete and rename calls through. It builds status services fresh on each call, over the shared
 * metadata store and sync queue. A refused call is logged and returns false or an empty set
 * without reaching the wrapped callbacks. All other methods are inherited from ProxyCacheCallbacks
 * unchanged.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.exception.BackgroundException;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;
import ch.iterate.mountainduck.sync.queue.SerializableOperation;
import ch.iterate.mountainduck.sync.queue.SerializableOperationException;
import ch.iterate.mountainduck.sync.queue.SyncQueue;
import ch.iterate.mountainduck.sync.status.ChainedFileStatusService;
import ch.iterate.mountainduck.sync.status.ErrorStatusService;
import ch.iterate.mountainduck.sync.status.MetadataInProgressStatusService;
import ch.iterate.mountainduck.sync.status.PlaceholderStatusService;
import ch.iterate.mountainduck.sync.status.RenameInProgressStatusService;
import ch.iterate.mountainduck.sync.status.SyncQueueStatusService;
import ch.iterate.mountainduck.sync.status.WriteInProgressStatusService;

import java.util.Collections;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Skip changes in cache for files with pending or failed operations
 */
public class FailFastCacheCallbacks extends ProxyCacheCallbacks {
    private static final Logger log = LogManager.getLogger(FailFastCacheCallbacks.class.getName());

    /**
     * Per-path metadata store that every status check reads from.
     */
    private final MetadataService<Path> metadata;
    /**
     * Sync queue, consulted for operations still waiting on a path.
     */
    private final SyncQueue queue;

    public FailFastCacheCallbacks(final CacheCallbacks proxy, final MetadataService<Path> metadata, final SyncQueue queue) {
        super(proxy);
        this.metadata = metadata;
        this.queue = queue;
    }

    @Override
    public boolean placeholder(final Path file, final PathAttributes attr) throws BackgroundException {
        // Metadata in the synced or placeholder state means the path is already known, so no
        // second placeholder is made.
        switch(new PlaceholderStatusService(metadata).getStatus(file).getState()) {
            case synced:
            case placeholder:
                log.warn("Skip adding placeholder for file {} with existing metadata", file);
                return false;
        }
        // If the first check passes, a metadata entry still marked in progress blocks the
        // placeholder.
        switch(new MetadataInProgressStatusService(metadata).getStatus(file).getState()) {
            case inprogress:
                log.warn("Skip adding placeholder for file {} with pending status in metadata", file);
                return false;
        }
        // Last, an operation pending in the sync queue blocks it. The three checks run in this
        // order, and the first match returns false.
        switch(new SyncQueueStatusService(queue, metadata).getStatus(file).getState()) {
            case inprogress:
                log.warn("Skip adding placeholder for file {} with pending operation in queue", file);
                return false;
        }
        return super.placeholder(file, attr);
    }

    @Override
    public Set<Path> delete(final Path file) throws BackgroundException {
        // Routes through this class's timestamped delete, so the one-argument form gets the same
        // checks.
        return delete(System.currentTimeMillis(), file);
    }

    @Override
    public Set<Path> delete(final long timestamp, final Path file) throws BackgroundException {
        // A delete older than the timestamp stored in metadata is stale. For example, with a
        // stored 2000 and a call at 1500, the file stays; a call at 2000 or later goes on to the
        // next checks.
        if(timestamp < MetadataStorage.Key.timestamp.toTimestamp(metadata.read(file, MetadataStorage.Key.timestamp))) {
            log.warn("Skip deleting file {} in cache with later timestamp in metadata than {}", file, timestamp);
            return Collections.emptySet();
        }
        else {
            // Write, rename and sync queue status are combined in one chained service. An
            // in-progress result keeps the file in the cache.
            switch(new ChainedFileStatusService(new WriteInProgressStatusService(metadata),
                    new RenameInProgressStatusService(metadata),
                    new SyncQueueStatusService(queue, metadata)).getStatus(file).getState()) {
                case inprogress:
                    log.warn("Skip delete of file {} with pending status in metadata", file);
                    return Collections.emptySet();
                default:
                    // When nothing is pending, the error status decides. Paths with any other
                    // state fall through to the normal delete at the end.
                    final FileStatusService.Status error = new ErrorStatusService(metadata).getStatus(file);
                    switch(error.getState()) {
                        case error:
                            log.warn("Error status {} for file {}", error, file);
                            // A file still in placeholder state is deleted despite the error. A
                            // placeholder directory instead goes on to the failure check.
                            switch(new PlaceholderStatusService(metadata).getStatus(file).getState()) {
                                case placeholder:
                                    // Delete placeholder in cache
                                    if(file.isFile()) {
                                        return super.delete(timestamp, file);
                                    }
                            }
                            final Set<SerializableOperationException> failures = error.getExceptions();
                            // Keep data in cache for files with a failed write
                            for(SerializableOperationException failure : failures) {
                                final SerializableOperation operation = failure.getOperation();
                                // One failed write among the recorded failures is enough to keep
                                // the file. Failures of other operations let the delete proceed.
                                switch(operation.getOperation()) {
                                    case write:
                                        log.warn("Skip trashing file {} in cache with error {} for operation {}", file, failure, operation);
                                        return Collections.emptySet();
                                }
                            }
                    }
            }
        }
        // Reached when no check refused, including error states that have no failed write.
        return super.delete(timestamp, file);
    }

    @Override
    public boolean rename(final Path file, final Path target) throws BackgroundException {
        // Source and target are both checked, so a pending metadata entry on either side refuses
        // the rename.
        switch(new MetadataInProgressStatusService(metadata).getStatus(file).getState()) {
            case inprogress:
                log.warn("Skip rename for file {} with pending status in metadata", file);
                return false;
        }
        switch(new MetadataInProgressStatusService(metadata).getStatus(target).getState()) {
            case inprogress:
                log.warn("Skip rename for file {} with pending status in metadata", target);
                return false;
        }
        return super.rename(file, target);
    }
}
