/*
 * Runs each submitted sync operation on the calling thread without holding any backlog, choosing
 * the matching SyncOperations call from the operation type. Every submit merges the caller's
 * callbacks and a fixed internal chain into one ChainedQueueCallbacks. Both therefore see
 * acquired, then a discarded or failed outcome, and finally completed. Queue state lives only in
 * the atomic status field, which open, close, pause and resume set. The listing, lookup, size and
 * stats methods always report an empty, idle queue.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.pool.SessionPool;
import ch.cyberduck.core.transfer.TransferItem;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.FilesystemOperationsErrorCallback;
import ch.iterate.mountainduck.fs.MountResolver;
import ch.iterate.mountainduck.sync.SyncOperations;
import ch.iterate.mountainduck.sync.cache.CacheCallbacks;
import ch.iterate.mountainduck.sync.history.FileHistory;
import ch.iterate.mountainduck.sync.metadata.MetadataService;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class BlockingSyncQueue implements SyncQueue {

    private final SyncOperations operations;
    // Listen for changes to file status or queue status
    private final Listener listener;
    // Callbacks during operations executed by the queue
    private final QueueCallbacks callbacks;

    /**
     * Starts as none until open sets stopped. Because it is an AtomicReference, each getStatus
     * sees a complete value written by any thread.
     */
    private final AtomicReference<Status> status = new AtomicReference<>(Status.none);

    public BlockingSyncQueue(final SyncOperations operations,
                                   final SessionPool fs,
                                   final MetadataService<Path> metadata,
                                   final FileHistory history,
                                   final CacheCallbacks cache,
                                   final MountResolver mount,
                                   final FilesystemOperationsErrorCallback error,
                                   final Listener listener) {
        this.operations = operations;
        this.listener = listener;
        // For every event the internal callbacks run in this array order, after the caller's own
        // callbacks passed to submit. The session pool is used here only for its host.
        this.callbacks = new ChainedQueueCallbacks(
                new StatusQueueAbortCallback(this),
                new PauseSyncQueueErrorCallback(error),
                new NotificationQueueErrorCallback(fs.getHost()),
                // Record in history after processing operation
                new FileHistoryQueueCallback(history, mount),
                // Remove metadata for completed operation
                new FileStatusQueueCallbacks(metadata, cache, Collections.singleton(listener))
        );
    }

    /**
     * Nothing is ever pending, so lookups by offset or by file return empty collections.
     */
    public List<SerializableOperation> find(final int offset) {
        return Collections.emptyList();
    }

    public Set<SerializableOperation> get(final Local file) {
        return Collections.emptySet();
    }

    @Override
    public Status getStatus() {
        return status.get();
    }

    /**
     * Reports idle for every file, whatever flags are given.
     */
    public Status getStatus(final Path file, final EnumSet<FileStatusService.Status.Flags> flags) {
        return Status.idle;
    }

    @Override
    public boolean submit(final SerializableOperation operation, final QueueCallbacks listener) {
        // The caller's callbacks come first, so they observe each event before the internal chain
        // does.
        final ChainedQueueCallbacks notify = new ChainedQueueCallbacks(listener, callbacks);
        try {
            notify.operationAcquired(operation);
            // Collect failures reported during transfer
            final Set<SerializableOperationException> failures = Collections.synchronizedSet(
                    new HashSet<>());
            // Only read and write report per-item failures into the set. The other cases signal
            // failure by throwing BackgroundException, which the catch turns into operationFailed
            // and a false result.
            switch(operation.getOperation()) {
                case purge:
                    operations.purge(operation.getLocal(), operation.getRemote());
                    break;
                case read:
                    // The same combined callbacks act as validator, progress listener and last
                    // argument; only the failure callback is wrapped so that it records failures.
                    operations.read(Collections.singletonList(new TransferItem(operation.getRemote(), operation.getLocal())),
                            notify, // Validation callback canceling transfer
                            notify, // Progress callback for listener
                            new ProxyQueueCallbacks(notify) {
                                @Override
                                public void operationFailed(final SerializableOperation operation,
                                                            final BackgroundException failure) {
                                    // Recorded before forwarding through super so the outcome
                                    // check after the switch can find it. The set is a
                                    // Collections.synchronizedSet, so concurrent adds are
                                    // serialized.
                                    failures.add(new SerializableOperationException(operation, failure));
                                    super.operationFailed(operation, failure);
                                }
                            }, notify);
                    break;
                case write:
                    operations.write(Collections.singletonList(new TransferItem(operation.getRemote(), operation.getLocal())),
                            notify, // Validation callback canceling transfer
                            notify, // Progress callback for listener
                            new ProxyQueueCallbacks(notify) {
                                @Override
                                public void operationFailed(final SerializableOperation operation,
                                                            final BackgroundException failure) {
                                    failures.add(new SerializableOperationException(operation, failure));
                                    super.operationFailed(operation, failure);
                                }
                            }, notify, notify, operation.getApplication()
                    );
                    break;
                case rename:
                    operations.rename(operation.getLocal(), operation.getLocalArg(), operation.getRemote(), operation.getArg(), operation.getAttr().getLockId(), notify);
                    break;
                case delete:
                    operations.delete(Collections.singletonList(new LockTransferItem(operation.getRemote(), operation.getLocal(), operation.getAttr().getLockId())), notify);
                    break;
                case mkdir:
                    operations.mkdir(operation.getLocal(), operation.getRemote());
                    break;
                case timestamp:
                    // A date of -1 means not set and is passed as null. For example, creation -1
                    // and modification 5000 are passed on as null and 5000.
                    operations.timestamp(operation.getLocal(), operation.getRemote(),
                            -1 == operation.getAttr().getCreationDate() ? null : operation.getAttr().getCreationDate(),
                            -1 == operation.getAttr().getModificationDate() ? null : operation.getAttr().getModificationDate(),
                            -1 == operation.getAttr().getAccessedDate() ? null : operation.getAttr().getAccessedDate());
                    break;
                case chmod:
                    operations.chmod(operation.getLocal(), operation.getRemote(), operation.getAttr().getPermission());
                    break;
                case symlink:
                    operations.symlink(operation.getLocal(), operation.getLocalArg(), operation.getRemote(), operation.getArg());
                    break;
                case lock:
                    operations.lock(operation.getLocal(), operation.getRemote());
                    break;
                case unlock:
                    operations.unlock(operation.getLocal(), operation.getRemote(), operation.getAttr().getLockId());
                    break;
            }
            // An empty set counts as success and the operation is reported as discarded, which in
            // FileStatusQueueCallbacks clears error entries and sends the final file status.
            if(failures.isEmpty()) {
                notify.operationDiscarded(operation);
            }
            else {
                // Match failure to remote of submitted operation
                final Optional<SerializableOperationException> filter = failures.stream().filter(f -> f.getOperation().getRemote().equals(operation.getRemote())).findFirst();
                // A failure recorded for a different remote still leaves this operation reported
                // as discarded. For example, failures only for /x while /y was submitted give
                // discarded for /y.
                if(filter.isPresent()) {
                    notify.operationFailed(filter.get().getOperation(), filter.get().getCause());
                }
                else {
                    notify.operationDiscarded(operation);
                }
            }
            // True is returned even when a matching failure was reported; only a thrown exception
            // makes submit return false.
            return true;
        }
        catch(BackgroundException e) {
            notify.operationFailed(operation, e);
        }
        finally {
            // Runs on success and on exception, so completed always ends the event sequence and
            // FileStatusQueueCallbacks always gets its chance to clear in-progress flags.
            notify.operationCompleted(operation);
        }
        return false;
    }

    @Override
    public SyncQueue open() throws BackgroundException {
        // Opening only sets stopped; resume is what moves the queue to idle.
        this.status.set(Status.stopped);
        return this;
    }

    @Override
    public void close() {
        try {
            // Pausing is visible while shutdown runs, and the finally block sets stopped even if
            // shutdown throws.
            this.status.set(Status.pausing);
            operations.shutdown();
        }
        finally {
            this.status.set(Status.stopped);
        }
    }

    @Override
    public ListenableFuture<Boolean> pause(final Filesystem.Pause cause) {
        // A user pause gives paused and any other cause gives stopped. The listener is told the
        // new value, and the returned future is already complete with true.
        status.set(cause == Filesystem.Pause.user ? Status.paused : Status.stopped);
        listener.queueStatusChanged(status.get());
        return Futures.immediateFuture(true);
    }

    @Override
    public ListenableFuture<Boolean> resume(final Filesystem.Resume cause) {
        // Resume always goes to idle, whatever the cause.
        status.set(Status.idle);
        listener.queueStatusChanged(status.get());
        return Futures.immediateFuture(true);
    }

    public int size() {
        return 0;
    }

    public SyncQueue.Stats stats() {
        return Stats.IDLE;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("BlockingSyncQueue{");
        sb.append("operations=").append(operations);
        sb.append('}');
        return sb.toString();
    }
}
