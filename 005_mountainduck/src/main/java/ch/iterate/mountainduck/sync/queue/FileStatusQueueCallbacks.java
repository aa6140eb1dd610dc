/*
 * Turns queue lifecycle events into file status notifications for the listeners and keeps the
 * metadata store in step with them. Queued, acquired and coalesced operations are announced as in
 * progress. Completed, discarded, failed and skipped ones first clear the operation's in-progress
 * flag, but only when its stored timestamp equals the operation's own. Discards also clear error
 * entries and evict metadata of deleted or renamed paths. Failures are classified by
 * DefaultFailureDiagnostics, which decides whether an error dictionary is written and whether
 * listeners see an error or an unknown state.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.io.StreamCancelation;
import ch.cyberduck.core.threading.DefaultFailureDiagnostics;
import ch.cyberduck.core.threading.FailureDiagnostics;
import ch.cyberduck.core.transfer.TransferProgress;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.sync.cache.CacheFindCallback;
import ch.iterate.mountainduck.sync.metadata.DefaultExceptionSerializer;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;
import ch.iterate.mountainduck.sync.status.DeleteInProgressStatusService;
import ch.iterate.mountainduck.sync.status.PlaceholderStatusService;
import ch.iterate.mountainduck.sync.status.RenameInProgressStatusService;
import ch.iterate.mountainduck.sync.status.WriteInProgressStatusService;

import com.dd.plist.NSDictionary;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileStatusQueueCallbacks implements QueueCallbacks {
    private static final Logger log = LogManager.getLogger(FileStatusQueueCallbacks.class.getName());

    private final MetadataService<Path> metadata;
    private final CacheFindCallback cache;
    private final Set<SyncQueue.Listener> listeners;
    /**
     * Classifies failures; the type chooses both whether an error entry is stored and which status
     * listeners receive.
     */
    private final FailureDiagnostics<BackgroundException> diagnostics = (FailureDiagnostics) new DefaultFailureDiagnostics();

    public FileStatusQueueCallbacks(final MetadataService<Path> metadata, final CacheFindCallback cache,
                                    final Set<SyncQueue.Listener> listeners) {
        this.metadata = metadata;
        this.cache = cache;
        this.listeners = listeners;
    }

    @Override
    public boolean isStopped() {
        // Never requests a stop, so in a chain it leaves that decision to the other callbacks.
        return false;
    }

    @Override
    public void operationQueued(final SerializableOperation operation) {
        log.info("Queued operation {}", operation);
        for(SyncQueue.Listener listener : listeners) {
            // Each listener receives a one-path set with the in-progress state; acquisition sends
            // the same notification.
            listener.fileStatusChanged(Collections.singleton(operation.getRemote()), operation.getOperation(),
                    new FileStatusService.Status(FileStatusService.SyncState.inprogress));
        }
    }

    @Override
    public void operationAcquired(final SerializableOperation operation) {
        log.info("Acquired operation {}", operation);
        for(SyncQueue.Listener listener : listeners) {
            listener.fileStatusChanged(Collections.singleton(operation.getRemote()), operation.getOperation(),
                    new FileStatusService.Status(FileStatusService.SyncState.inprogress));
        }
    }

    @Override
    public void operationCoalesced(final SerializableOperation operation) {
        log.info("Coalesced operation {}", operation);
        // Coalescing reports the same in-progress status as acquisition.
        this.operationAcquired(operation);
    }

    @Override
    public void operationCompleted(final SerializableOperation operation) {
        log.debug("Completed operation {}", operation);
        // Only in-progress flags are cleared here; status notifications come from the discarded,
        // failed or skipped callbacks.
        this.delete(operation);
    }

    @Override
    public void operationDiscarded(final SerializableOperation... operations) {
        for(SerializableOperation operation : operations) {
            log.info("Discard operation {}", operation);
            // Clear any existing error flag
            metadata.delete(operation.getRemote(), MetadataStorage.Key.error);
            // For operations with a second path, such as rename, the error entry of that path is
            // removed as well.
            if(null != operation.getArg()) {
                metadata.delete(operation.getArg(), MetadataStorage.Key.error);
            }
            this.delete(operation);
        }
        // Guards the findFirst().get() below, which would throw NoSuchElementException for an
        // empty array; in that case nothing is evicted or notified.
        if(Arrays.asList(operations).isEmpty()) {
            return;
        }
        // Evict metadata of deleted and renamed files
        for(SerializableOperation operation : operations) {
            switch(operation.getOperation()) {
                case delete:
                    metadata.evict(operation.getRemote());
                    break;
                case rename:
                    metadata.evict(operation.getRemote());
                    metadata.evict(operation.getArg());
                    break;
                default:
                    break;
            }
        }
        // Every file in the batch gets the state chosen for the first operation's type.
        final Operation operation = Arrays.stream(operations).findFirst().get().getOperation();
        final Set<Path> files = Arrays.stream(operations).map(SerializableOperation::getRemote).collect(Collectors.toSet());
        log.debug("Send file status change notification for {} files", files.size());
        for(SyncQueue.Listener listener : listeners) {
            // Example: discarding a purge gives placeholder, a delete gives unknown, and a read or
            // write falls to default and gives synced.
            switch(operation) {
                case delete:
                case list:
                case lock:
                case unlock:
                case timestamp:
                case chmod:
                    listener.fileStatusChanged(files, operation, new FileStatusService.Status(FileStatusService.SyncState.unknown));
                    break;
                case rename:
                    // Renamed sources get unknown, and each target then gets the status
                    // PlaceholderStatusService derives from its metadata.
                    listener.fileStatusChanged(files, operation, new FileStatusService.Status(FileStatusService.SyncState.unknown));
                    for(SerializableOperation o : operations) {
                        listener.fileStatusChanged(Collections.singleton(o.getArg()), operation,
                                new PlaceholderStatusService(metadata).getStatus(o.getArg()));
                    }
                    break;
                case purge:
                    listener.fileStatusChanged(files, operation, new FileStatusService.Status(FileStatusService.SyncState.placeholder));
                    break;
                default:
                    listener.fileStatusChanged(files, operation, new FileStatusService.Status(FileStatusService.SyncState.synced));
                    break;
            }
        }
    }

    @Override
    public void operationFailed(final SerializableOperation operation, final BackgroundException failure) {
        log.info("Failed operation {} with error {}", operation, failure);
        this.delete(operation);
        // The type is determined once and drives both switches below.
        final FailureDiagnostics.Type type = diagnostics.determine(failure);
        switch(type) {
            case skip:
            // Skip and filesystem failures store no error entry, and delete operations never get
            // one either.
            case filesystem:
                break;
            default:
                switch(operation.getOperation()) {
                    case delete:
                        break;
                    default:
                        final NSDictionary dictionary = new DefaultExceptionSerializer().serialize(operation, failure);
                        log.warn("Write error dictionary {} for file {}", dictionary, operation.getRemote());
                        // Stored under the error key of the remote path only, so for a rename the
                        // target gets no error entry here.
                        metadata.write(operation.getRemote(), MetadataStorage.Key.error, dictionary);
                }
                break;
        }
        switch(type) {
            case application:
                // Determine affected files
                final Set<Path> files = new HashSet<>();
                switch(operation.getOperation()) {
                    case rename:
                        files.add(operation.getArg());
                }
                files.add(operation.getRemote());
                // When there is no local file, the error status is sent without looking up a cached
                // copy.
                if(operation.getLocal() != null) {
                    try {
                        // Find cached copy
                        final Local cached = cache.find(operation.getRemote());
                        log.debug("Set error for failed operation {} with cached file {}", operation, cached);
                        for(SyncQueue.Listener listener : listeners) {
                            listener.fileStatusChanged(files, operation.getOperation(),
                                    new FileStatusService.Status(FileStatusService.SyncState.error, new SerializableOperationException(operation, failure)));
                        }
                    }
                    catch(BackgroundException e) {
                        metadata.delete(operation.getRemote(), MetadataStorage.Key.error);
                        if(null != operation.getArg()) {
                            metadata.delete(operation.getArg(), MetadataStorage.Key.error);
                        }
                        for(SyncQueue.Listener listener : listeners) {
                            listener.fileStatusChanged(files, operation.getOperation(),
                                    new FileStatusService.Status(FileStatusService.SyncState.unknown));
                        }
                    }
                }
                else {
                    // Without a local file the error status is sent directly, the same one a
                    // successful cache lookup would send.
                    for(SyncQueue.Listener listener : listeners) {
                        listener.fileStatusChanged(files, operation.getOperation(),
                                new FileStatusService.Status(FileStatusService.SyncState.error, new SerializableOperationException(operation, failure)));
                    }
                }
                break;
            default:
                // Non-application failures never show an error state: the source and, when
                // present, the target are reported as unknown.
                for(SyncQueue.Listener listener : listeners) {
                    listener.fileStatusChanged(Collections.singleton(operation.getRemote()), operation.getOperation(),
                            new FileStatusService.Status(FileStatusService.SyncState.unknown));
                    if(operation.getArg() != null) {
                        listener.fileStatusChanged(Collections.singleton(operation.getArg()), operation.getOperation(),
                                new FileStatusService.Status(FileStatusService.SyncState.unknown));
                    }
                }
                break;
        }
    }

    @Override
    public void operationSkipped(final SerializableOperation operation) {
        log.debug("Skipped operation {}", operation);
        // Skipping clears flags and reports unknown like a non-application failure, but writes no
        // error entry.
        this.delete(operation);
        for(SyncQueue.Listener listener : listeners) {
            listener.fileStatusChanged(Collections.singleton(operation.getRemote()), operation.getOperation(),
                    new FileStatusService.Status(FileStatusService.SyncState.unknown));
            if(operation.getArg() != null) {
                listener.fileStatusChanged(Collections.singleton(operation.getArg()), operation.getOperation(),
                        new FileStatusService.Status(FileStatusService.SyncState.unknown));
            }
        }
    }

    @Override
    public void operationProgressed(final TransferProgress progress) {
        log.debug("Progress {}", progress);
    }

    /**
     * Clears the in-progress flag that matches the operation type. Write and mkdir share the write
     * key, rename checks both paths, and other types change nothing. A flag is removed only while
     * it is in progress and its stored timestamp equals the operation's. For example, a flag
     * holding 200 is kept for an operation with timestamp 100.
     */
    private void delete(final SerializableOperation operation) {
        switch(operation.getOperation()) {
            case delete:
                final FileStatusService.Status delete = new DeleteInProgressStatusService(metadata).getStatus(operation.getRemote());
                switch(delete.getState()) {
                    case inprogress:
                        // Compare value with queued
                        final long current = MetadataStorage.Key.delete.toTimestamp(delete.getDictionary());
                        if(operation.getTimestamp() != current) {
                            log.warn("Keep in progress flag {} for file {} with timestamp {}", MetadataStorage.Key.delete, operation.getRemote(), current);
                        }
                        else {
                            log.debug("Delete in progress flag {} for file {}", MetadataStorage.Key.delete, operation.getRemote());
                            metadata.delete(operation.getRemote(), MetadataStorage.Key.delete);
                        }
                        break;
                }
                break;
            case rename:
                final FileStatusService.Status rename = new RenameInProgressStatusService(metadata).getStatus(operation.getRemote());
                switch(rename.getState()) {
                    case inprogress:
                        // Compare value with queued
                        final long current = MetadataStorage.Key.rename.toTimestamp(rename.getDictionary());
                        if(operation.getTimestamp() != current) {
                            log.warn("Keep in progress flag {} for file {} with timestamp {}", MetadataStorage.Key.rename, operation.getRemote(), current);
                        }
                        else {
                            log.debug("Delete in progress flag {} for file {}", MetadataStorage.Key.rename, operation.getRemote());
                            metadata.delete(operation.getRemote(), MetadataStorage.Key.rename);
                        }
                        break;
                }
                // The rename target is checked on its own, so one of the two flags can be removed
                // while the other is kept.
                final FileStatusService.Status rename2 = new RenameInProgressStatusService(metadata).getStatus(operation.getArg());
                switch(rename2.getState()) {
                    case inprogress:
                        // Compare value with queued
                        final long current2 = MetadataStorage.Key.rename.toTimestamp(rename2.getDictionary());
                        if(operation.getTimestamp() != current2) {
                            log.warn("Keep in progress flag {} for file {} with timestamp {}", MetadataStorage.Key.rename, operation.getArg(), current2);
                        }
                        else {
                            log.debug("Delete in progress flag {} for file {}", MetadataStorage.Key.rename, operation.getArg());
                            metadata.delete(operation.getArg(), MetadataStorage.Key.rename);
                        }
                        break;
                }
                break;
            case write:
            case mkdir:
                final FileStatusService.Status write = new WriteInProgressStatusService(metadata).getStatus(operation.getRemote());
                switch(write.getState()) {
                    case inprogress:
                        // Compare value with queued
                        final long current = MetadataStorage.Key.write.toTimestamp(write.getDictionary());
                        if(operation.getTimestamp() != current) {
                            log.warn("Keep in progress flag {} for file {} with timestamp {}", MetadataStorage.Key.write, operation.getRemote(), current);
                        }
                        else {
                            log.debug("Delete in progress flag {} for file {}", MetadataStorage.Key.write, operation.getRemote());
                            metadata.delete(operation.getRemote(), MetadataStorage.Key.write);
                        }
                        break;
                }
                break;
        }
    }

    @Override
    public void validate() throws ConnectionCanceledException {
        // Never cancels; it delegates to the shared no-op cancelation.
        StreamCancelation.noop.validate();
    }
}
