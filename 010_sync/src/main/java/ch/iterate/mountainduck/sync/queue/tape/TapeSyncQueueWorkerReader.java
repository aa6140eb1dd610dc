/*
 * Runs the sync operations stored in a persistent queue on one worker. It first announces each
 * queued local file once. It then polls the queue repeatedly, validates each operation through the
 * skipper and lets the coalescer check it. Next it runs the operation through a retrying callable
 * that dispatches on the operation type to SyncOperations. The resulting status decides whether
 * the head is discarded or handed to error handling. queue.remove() is called only from error,
 * discard and skipped, and each of those reports the operation as completed in a finally block.
 * Read, write and delete can pull further queued operations into one batch; those are dropped from
 * the batch as they finish and passed to coalescing.skip.
 */
package ch.iterate.mountainduck.sync.queue.tape;

import ch.cyberduck.core.DisabledProgressListener;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.SimplePathPredicate;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.io.StreamCancelation;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.preferences.PreferencesReader;
import ch.cyberduck.core.threading.AbstractRetryCallable;
import ch.cyberduck.core.threading.BackgroundActionState;
import ch.cyberduck.core.threading.DefaultFailureDiagnostics;
import ch.cyberduck.core.threading.FailureDiagnostics;
import ch.cyberduck.core.transfer.TransferItem;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.sync.SyncOperations;
import ch.iterate.mountainduck.sync.queue.LockTransferItem;
import ch.iterate.mountainduck.sync.queue.Operation;
import ch.iterate.mountainduck.sync.queue.QueueCallbacks;
import ch.iterate.mountainduck.sync.queue.QueueDiscardCallback;
import ch.iterate.mountainduck.sync.queue.QueueErrorCallback;
import ch.iterate.mountainduck.sync.queue.SerializableOperation;
import ch.iterate.mountainduck.sync.queue.SerializableOperationException;
import ch.iterate.mountainduck.sync.queue.SyncOperationCanceledException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Used as a Callable that always returns null; the work is done through the queue and callback
 * side effects.
 */
public class TapeSyncQueueWorkerReader implements Callable<Void> {
    private static final Logger log = LogManager.getLogger(TapeSyncQueueWorkerReader.class.getName());

    private final Host bookmark;
    private final ConcurrentObjectQueue<SerializableOperation> queue;
    private final SyncOperations operations;
    /**
     * Validates each polled operation; a SyncOperationCanceledException from it routes the polled
     * entry to skipped.
     */
    private final TapeSyncQueueOperationSkipper reference;
    private final TapeSyncQueueOperationAttributesUpdater attributes;
    private final QueueCallbacks callbacks;
    /**
     * Checks each operation before it runs, collects further queued operations to batch with read,
     * write and delete, and receives the completed batch members through skip.
     */
    private final TapeSyncQueueCoalescing coalescing;
    /**
     * Host-specific settings read once here: retry count and delay, plus the per-type switches
     * that enable coalescing for read, write and delete.
     */
    private final PreferencesReader preferences;

    /**
     * Classifies failures; in error, the network, quota and login classes decide whether an
     * operation keeps its place in the queue.
     */
    private final FailureDiagnostics<BackgroundException> diagnostics = new DefaultFailureDiagnostics();

    public TapeSyncQueueWorkerReader(Host bookmark,
                                     ConcurrentObjectQueue<SerializableOperation> queue,
                                     SyncOperations operations,
                                     TapeSyncQueueCoalescing coalescing,
                                     TapeSyncQueueOperationSkipper reference,
                                     TapeSyncQueueOperationAttributesUpdater attributes,
                                     QueueCallbacks callbacks) {
        this.bookmark = bookmark;
        this.queue = queue;
        this.operations = operations;
        this.reference = reference;
        this.attributes = attributes;
        this.callbacks = callbacks;
        this.coalescing = coalescing;
        this.preferences = HostPreferencesFactory.get(bookmark);
    }

    @Override
    public Void call() {
        // Keyed by local file and filled with putIfAbsent, so only the first queued operation per
        // file is announced; a queue of write /a, chmod /a and write /b yields two operationQueued
        // calls, one for write /a and one for write /b.
        final Map<Local, SerializableOperation> distinct = new HashMap<>();
        log.debug("Filter pending operations by distinct file in cache");
        queue.asList().forEach(queued -> distinct.putIfAbsent(queued.getLocal(), queued));
        for(SerializableOperation operation : distinct.values()) {
            // Notify queued operation
            callbacks.operationQueued(operation);
        }
        // The map only served the initial announcement and is not used by the loop below.
        distinct.clear();
        // The loop ends when callbacks report a stop, when poll returns null, or after any Error
        // or Exception, which also closes the queue.
        while(!callbacks.isStopped()) {
            log.debug("Peek for operation in worker queue with size {}", queue.size());
            try {
                final SerializableOperation dequeued = queue.poll();
                if(null != dequeued) {
                    try {
                        // validate may return another operation than the one polled; all later
                        // steps use the returned one, while the two catch blocks below still
                        // report the polled one.
                        final SerializableOperation operation = reference.validate(dequeued);
                        // Notify running operation
                        callbacks.operationAcquired(operation);
                        // Coalescing
                        coalescing.check(operation);
                        log.debug("Sync operation {}", operation);
                        // Run operation
                        final FileStatusService.Status status = new OperationRetryCallable(operation).call();
                        // Inspect status response
                        switch(status.getState()) {
                            case error:
                                // A batched read or write returns failures for every item that
                                // failed, so only one whose remote equals this operation's remote
                                // decides its fate; a read of /a batched with /b where only /b
                                // failed finds nothing here, so /a is discarded while the /b
                                // failure was already reported from inside the batch.
                                final Optional<SerializableOperationException> filter
                                        = status.getExceptions().stream().filter(f -> f.getOperation().getRemote().equals(operation.getRemote())).findFirst();
                                if(filter.isPresent()) {
                                    final SerializableOperationException failure = filter.get();
                                    // The failure's own operation is passed on, which carries this
                                    // head's timestamp copied in by the batch error callback.
                                    this.error(filter.get().getOperation(), failure.getCause());
                                }
                                else {
                                    this.discard(operation);
                                }
                                break;
                            // Every state other than error, synced included, discards the
                            // operation.
                            default:
                                this.discard(operation);
                        }
                    }
                    catch(SyncOperationCanceledException failure) {
                        // Skip operation
                        this.skipped(dequeued, failure);
                    }
                    catch(BackgroundException failure) {
                        this.error(dequeued, failure);
                    }
                }
                else {
                    // A null poll means nothing is pending, so the worker returns instead of
                    // waiting for new entries.
                    log.debug("Abort reading from worker queue {}", queue);
                    break;
                }
            }
            catch(Error | Exception e) {
                log.error("Failure {} polling worker queue", e.toString(), e);
                try {
                    queue.close();
                }
                catch(IOException c) {
                    // A close failure is only logged; the loop is left either way.
                    log.warn("Ignore failure {} closing queue", c.toString(), c);
                }
                break;
            }
        }
        return null;
    }

    /**
     * Remove from queue unless a network, quota or login failure occurred for an operation other than rename or delete
     */
    protected void error(final SerializableOperation operation, final BackgroundException failure) throws IOException {
        log.error("Failure {} syncing operation {}", failure, operation);
        try {
            // Without a default branch, any failure class other than network, quota or login falls
            // through to removal.
            switch(diagnostics.determine(failure)) {
                case network:
                case quota:
                case login:
                    // Rename and delete are removed even after a network, quota or login failure.
                    // Every other type returns here without calling queue.remove, yet the finally
                    // block still reports it failed and completed.
                    switch(operation.getOperation()) {
                        case rename:
                        case delete:
                            break;
                        default:
                            log.warn("Keep operation {} with failure {} in queue", operation, failure);
                            return;
                    }
            }
            log.warn("Discard failed operation {}. {}", operation, failure, failure);
            // remove() takes no argument; it drops the queue's head entry, not a specific
            // operation.
            queue.remove();
        }
        finally {
            // Invoke callback to notify failed operation
            callbacks.operationFailed(operation, failure);
            // Completed operation
            callbacks.operationCompleted(operation);
        }
    }

    /**
     * Remove from queue
     */
    protected void discard(final SerializableOperation operation) throws IOException {
        log.info("Remove operation {} from worker queue", operation);
        try {
            // The callbacks below fire even if remove throws, before the IOException reaches the
            // loop in call.
            queue.remove();
        }
        finally {
            // Invoke callback to notify discarded operation
            callbacks.operationDiscarded(operation);
            // Completed operation
            callbacks.operationCompleted(operation);
        }
    }

    /**
     * Remove operation canceled when validating or coalescing
     */
    protected void skipped(final SerializableOperation operation, final SyncOperationCanceledException failure)
            throws IOException {
        // Drop operation
        log.info("Remove skipped operation {} from worker queue determined by {}", operation, failure);
        try {
            // As in discard, skipped and completed are reported even if removal fails.
            queue.remove();
        }
        finally {
            // Invoke callback to notify skipped operation
            callbacks.operationSkipped(operation);
            // Completed operation
            callbacks.operationCompleted(operation);
        }
    }

    @Override
    public String toString() {
        // Shows the queue and the SyncOperations instance, not the operation in progress.
        final StringBuilder sb = new StringBuilder("TapeSyncQueueWorkerReader{");
        sb.append("workerQueue=").append(queue);
        sb.append(", proxy=").append(operations);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Runs one operation, or one batch led by it, and returns its sync status; a
     * BackgroundException is retried through the superclass before it reaches the loop in call.
     */
    private final class OperationRetryCallable extends AbstractRetryCallable<FileStatusService.Status> {
        private final SerializableOperation task;

        public OperationRetryCallable(final SerializableOperation task) {
            // Read and write get a retry count of 0. All other types pass the host's
            // connection.retry and connection.retry.delay settings to the superclass.
            super(bookmark,
                    task.getOperation() == Operation.write || task.getOperation() == Operation.read ? 0 : preferences.getInteger("connection.retry"),
                    preferences.getInteger("connection.retry.delay")
            );
            this.task = task;
        }

        @Override
        public FileStatusService.Status call() throws BackgroundException {
            final SerializableOperation operation = task;
            try {
                // Each branch reads only the operation fields its type needs: getArg and
                // getLocalArg for rename and symlink, and the lock id for delete, rename and
                // unlock.
                switch(operation.getOperation()) {
                    case rename:
                        this.rename(operation);
                        break;
                    case delete: {
                        final List<LockTransferItem> transfers = new ArrayList<>();
                        // The head goes first with its own lock id, and each coalesced delete is
                        // appended as a lock item built from its remote, local path and lock id.
                        transfers.add(new LockTransferItem(operation.getRemote(), operation.getLocal(),
                                operation.getAttr().getLockId()));
                        final Map<TransferItem, SerializableOperation> coalesced;
                        // With delete coalescing off, the batch holds only the head; removeIf in
                        // the discard callback then runs over an empty map and removes nothing.
                        if(preferences.getBoolean("fs.sync.coalesce.operation.delete")) {
                            coalesced = coalescing.collect(operation, callbacks);
                        }
                        else {
                            coalesced = Collections.emptyMap();
                        }
                        coalesced.values().forEach(
                                o -> transfers.add(new LockTransferItem(
                                        o.getRemote(), o.getLocal(),
                                        o.getAttr().getLockId()))
                        );
                        this.delete(transfers, coalesced);
                        break;
                    }
                    case purge:
                        operations.purge(operation.getLocal(), operation.getRemote());
                        break;
                    case read: {
                        // The head comes first, followed by the transfer items collect returned as
                        // map keys.
                        final List<TransferItem> transfers = new ArrayList<>();
                        transfers.add(new TransferItem(operation.getRemote(), operation.getLocal()));
                        final Map<TransferItem, SerializableOperation> coalesced;
                        if(preferences.getBoolean("fs.sync.coalesce.operation.read")) {
                            coalesced = coalescing.collect(operation, callbacks);
                        }
                        else {
                            coalesced = Collections.emptyMap();
                        }
                        transfers.addAll(coalesced.keySet());
                        // Read and write return their batch status directly; only the other types
                        // reach the synced status after the switch.
                        return this.read(operation, transfers, coalesced);
                    }
                    case write: {
                        final List<TransferItem> transfers = new ArrayList<>();
                        transfers.add(new TransferItem(operation.getRemote(), operation.getLocal()));
                        final Map<TransferItem, SerializableOperation> coalesced;
                        if(preferences.getBoolean("fs.sync.coalesce.operation.write")) {
                            // Write batches may also take queued mkdir operations, not only
                            // writes.
                            coalesced = coalescing.collect(operation, EnumSet.of(Operation.write, Operation.mkdir), callbacks);
                        }
                        else {
                            coalesced = Collections.emptyMap();
                        }
                        transfers.addAll(coalesced.keySet());
                        return this.write(operation, transfers, coalesced);
                    }
                    case mkdir:
                        operations.mkdir(operation.getLocal(), operation.getRemote());
                        break;
                    case timestamp:
                        // A stored date of -1 is sent as null, so a creation date of -1 with a
                        // modification date of 1000 sends null and 1000.
                        operations.timestamp(operation.getLocal(), operation.getRemote(),
                                -1L != operation.getAttr().getCreationDate() ? operation.getAttr().getCreationDate() : null,
                                -1L != operation.getAttr().getModificationDate() ? operation.getAttr().getModificationDate() : null,
                                -1L != operation.getAttr().getAccessedDate() ? operation.getAttr().getAccessedDate() : null
                        );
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
                log.info("Completed sync operation {}", operation);
                return new FileStatusService.Status(FileStatusService.SyncState.synced);
            }
            catch(BackgroundException failure) {
                // retry, inherited from the superclass, decides whether to try again; the state
                // object turns a stop request into a cancel.
                if(!this.retry(failure, new DisabledProgressListener(), new ShutdownBackgroundActionState())) {
                    // Cancel
                    log.warn("Cancel retry for operation {} with failure {}", operation, failure);
                    throw failure;
                }
                log.warn("Repeat operation {} with failure {}", operation, failure);
                // Repeats by recursion over the whole switch, so a retried delete builds its batch
                // and calls collect again.
                return this.call();
            }
        }

        private void rename(final SerializableOperation operation) throws BackgroundException {
            // Operations reported as discarded during the rename get their stored attributes
            // updated before the discard is forwarded to the queue callbacks.
            operations.rename(operation.getLocal(), operation.getLocalArg(), operation.getRemote(), operation.getArg(), operation.getAttr().getLockId(), new QueueDiscardCallback() {
                @Override
                public void operationDiscarded(final SerializableOperation... o) {
                    for(SerializableOperation operations : o) {
                        attributes.update(operations);
                    }
                    callbacks.operationDiscarded(o);
                }
            });
        }

        private void delete(final List<LockTransferItem> transfers, final Map<TransferItem, SerializableOperation> coalesced) throws BackgroundException {
            operations.delete(transfers, new QueueDiscardCallback() {
                @Override
                public void operationDiscarded(final SerializableOperation... o) {
                    for(SerializableOperation operation : o) {
                        log.debug("Remove completed operation {} from coalesced set", operation);
                        // Remove from coalesced set
                        synchronized(coalesced) {
                            // Drops the coalesced entries whose remote matches the completed one
                            // under SimplePathPredicate; coalescing.skip is called only if at
                            // least one entry was removed. The map is edited under its own
                            // monitor, so concurrent callback calls remove entries one at a time.
                            if(coalesced.entrySet().removeIf(e -> new SimplePathPredicate(e.getValue().getRemote()).test(operation.getRemote()))) {
                                log.debug("Mark coalesced operation {} with skip flag", operation);
                                coalescing.skip(operation);
                            }
                        }
                    }
                    callbacks.operationDiscarded(o);
                }
            });
        }

        private FileStatusService.Status read(final SerializableOperation operation,
                                              final List<TransferItem> transfers,
                                              final Map<TransferItem, SerializableOperation> coalesced) throws BackgroundException {
            // A synchronized set, so adds from concurrent error callbacks don't interleave.
            final Set<SerializableOperationException> failures = Collections.synchronizedSet(new HashSet<>());
            operations.read(transfers, new QueueDiscardCallback() {
                @Override
                public void operationDiscarded(final SerializableOperation... o) {
                    for(SerializableOperation operation : o) {
                        log.debug("Remove completed operation {} from coalesced set", operation);
                        // Remove from coalesced set
                        synchronized(coalesced) {
                            // Same removal and skip marking as in delete, for completed read
                            // items.
                            if(coalesced.entrySet().removeIf(e -> new SimplePathPredicate(e.getValue().getRemote()).test(operation.getRemote()))) {
                                log.debug("Mark coalesced operation {} with skip flag", operation);
                                coalescing.skip(operation);
                            }
                        }
                    }
                    callbacks.operationDiscarded(o);
                }
            }, callbacks,
                    new QueueErrorCallback() {
                        @Override
                        public void operationFailed(final SerializableOperation o, final BackgroundException failure) {
                            // Copy timestamp to failed operation
                            failures.add(new SerializableOperationException(o.withTimestamp(operation.getTimestamp()), failure));
                            // Try all operations even one failed
                            callbacks.operationFailed(o, failure);
                        }
                    }, StreamCancelation.noop);
            // Error is returned if any item failed, coalesced ones included; call then looks for
            // this head's remote among the failures.
            if(failures.isEmpty()) {
                return new FileStatusService.Status(FileStatusService.SyncState.synced);
            }
            return new FileStatusService.Status(FileStatusService.SyncState.error, failures);
        }

        private FileStatusService.Status write(final SerializableOperation operation,
                                               final List<TransferItem> transfers,
                                               final Map<TransferItem, SerializableOperation> coalesced) throws BackgroundException {
            // Failures are gathered as in read; the write batch also passes the operation's
            // application on to SyncOperations.
            final Set<SerializableOperationException> failures = Collections.synchronizedSet(new HashSet<>());
            operations.write(transfers, new QueueDiscardCallback() {
                @Override
                public void operationDiscarded(final SerializableOperation... o) {
                    for(SerializableOperation operation : o) {
                        log.debug("Remove completed operation {} from coalesced set", operation);
                        // Remove from coalesced set
                        synchronized(coalesced) {
                            // Same removal and skip marking as in delete and read, for completed
                            // write items.
                            if(coalesced.entrySet().removeIf(e -> new SimplePathPredicate(e.getValue().getRemote()).test(operation.getRemote()))) {
                                log.debug("Mark coalesced operation {} with skip flag", operation);
                                coalescing.skip(operation);
                            }
                        }
                        // Update stored attributes
                        attributes.update(operation);
                    }
                    callbacks.operationDiscarded(o);
                }
            }, callbacks,
                    new QueueErrorCallback() {
                        @Override
                        public void operationFailed(final SerializableOperation o, final BackgroundException failure) {
                            // Copy timestamp to failed operation
                            failures.add(new SerializableOperationException(o.withTimestamp(operation.getTimestamp()), failure));
                            // Try all operations even one failed
                            callbacks.operationFailed(o, failure);
                        }
                    }, callbacks, StreamCancelation.noop, operation.getApplication());
            if(failures.isEmpty()) {
                return new FileStatusService.Status(FileStatusService.SyncState.synced);
            }
            return new FileStatusService.Status(FileStatusService.SyncState.error, failures);
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("OperationRetryCallable{");
            sb.append("operation=").append(task);
            sb.append('}');
            return sb.toString();
        }

        /**
         * Reports cancel once callbacks are stopped and always reports running, so a stop request
         * ends further retries.
         */
        private final class ShutdownBackgroundActionState implements BackgroundActionState {
            @Override
            public boolean isCanceled() {
                return callbacks.isStopped();
            }

            @Override
            public boolean isRunning() {
                return true;
            }
        }
    }
}
