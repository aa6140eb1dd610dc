/*
 * Turns each sync call into a SerializableOperation and submits it to a SyncQueue instead of
 * performing it directly. Every submission goes through submit, which copies the operation, runs
 * the alias resolver on the copy, and skips queueing when the resolver rejects it. Before
 * submitting, write, mkdir, rename and delete record the operation's own timestamp in the metadata
 * service under the matching key. Single-item calls share one callback that only records failures;
 * when a submission returns false, verify rethrows any recorded failure. Batch calls instead
 * forward discard, progress, coalesce, failure and cancel events to the caller's callbacks.
 */
package ch.iterate.mountainduck.sync;

import ch.cyberduck.core.DefaultPathAttributes;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.io.StreamCancelation;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.transfer.TransferItem;
import ch.cyberduck.core.transfer.TransferProgress;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;
import ch.iterate.mountainduck.sync.queue.LockTransferItem;
import ch.iterate.mountainduck.sync.queue.Operation;
import ch.iterate.mountainduck.sync.queue.OperationAliasResolver;
import ch.iterate.mountainduck.sync.queue.ProxyQueueCallbacks;
import ch.iterate.mountainduck.sync.queue.QueueCallbacks;
import ch.iterate.mountainduck.sync.queue.QueueCoalescedCallback;
import ch.iterate.mountainduck.sync.queue.QueueDiscardCallback;
import ch.iterate.mountainduck.sync.queue.QueueErrorCallback;
import ch.iterate.mountainduck.sync.queue.QueueProgressCallback;
import ch.iterate.mountainduck.sync.queue.SerializableOperation;
import ch.iterate.mountainduck.sync.queue.SyncOperationCanceledException;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QueuingSyncOperations implements SyncOperations {
    private static final Logger log = LogManager.getLogger(QueuingSyncOperations.class.getName());

    /**
     * Receives the copied operations; its submit result decides whether verify runs.
     */
    private final SyncQueue queue;
    private final MetadataService<Path> metadata;
    /**
     * Applied to each copied operation; a false result means the operation is dropped before it
     * reaches the queue.
     */
    private final OperationAliasResolver alias;
    /**
     * One instance shared by every call that submits without its own callbacks, holding only the
     * most recent unverified failure.
     */
    private final BackgroundExceptionThrowingCallback callbacks = new BackgroundExceptionThrowingCallback();

    public QueuingSyncOperations(final SyncQueue queue, final MetadataService<Path> metadata, final OperationAliasResolver alias) {
        this.queue = queue;
        this.metadata = metadata;
        this.alias = alias;
    }

    /**
     * Submits with the shared failure-recording callback, as the single-item operations do.
     */
    private boolean submit(final SerializableOperation operation) throws SyncOperationCanceledException {
        return this.submit(operation, callbacks);
    }

    /**
     * Returns false either when the alias resolver rejects the copy or when the queue's submit
     * returns false, and the caller cannot tell which case occurred.
     */
    private boolean submit(final SerializableOperation operation, final QueueCallbacks callbacks) throws SyncOperationCanceledException {
        log.debug("Queue operation {}", operation);
        // Make a copy
        SerializableOperation copy = new SerializableOperation(operation);
        // The resolver works on the copy and the copy is what gets queued, so the caller's
        // operation object goes to neither the resolver nor the queue.
        if(!alias.apply(copy)) {
            log.warn("Skip operation {} without alias", copy);
            // A rejected alias records nothing in the callbacks, so a following verify finds no
            // failure unless one was already stored.
            return false;
        }
        return queue.submit(copy, callbacks);
    }

    @Override
    public void purge(final Local local, final Path target) throws BackgroundException {
        SerializableOperation operation = new SerializableOperation(Operation.purge, local, target);
        // A false submit throws only if the shared callback holds a failure; otherwise purge
        // returns without error.
        if(!this.submit(operation)) {
            callbacks.verify();
        }
    }

    @Override
    public void read(final Local target, final Path source) throws BackgroundException {
        // The queued length is the remote source's size from its attributes, not the local
        // target's.
        if(!this.submit(new SerializableOperation(Operation.read, target, source).withLength(source.attributes().getSize()))) {
            callbacks.verify();
        }
    }

    @Override
    public void read(final List<TransferItem> items, final QueueDiscardCallback discard, final QueueProgressCallback progress, final QueueErrorCallback error, final StreamCancelation cancel) throws BackgroundException {
        for(TransferItem item : items) {
            // Per-item adapter that forwards the queue's events to the caller's callbacks; events
            // not overridden go to QueueCallbacks.DISABLED.
            if(!this.submit(new SerializableOperation(Operation.read, item.local, item.remote).withLength(item.remote.attributes().getSize()), new ProxyQueueCallbacks(QueueCallbacks.DISABLED) {
                @Override
                public void operationDiscarded(final SerializableOperation... operations) {
                    discard.operationDiscarded(operations);
                }

                @Override
                public void operationProgressed(final TransferProgress t) {
                    progress.operationProgressed(t);
                }

                @Override
                public void operationFailed(final SerializableOperation operation, final BackgroundException failure) {
                    error.operationFailed(operation, failure);
                }

                @Override
                public void validate() throws ConnectionCanceledException {
                    // Lets the queue check the caller's StreamCancelation, and a
                    // ConnectionCanceledException from it propagates to the queue.
                    cancel.validate();
                }
            })) {
                // verify checks the shared callback, not the adapter passed to submit; if it
                // throws, the remaining items in the list are not submitted.
                callbacks.verify();
            }
        }
    }

    @Override
    public void write(final Local local, final Path target, final Application application) throws BackgroundException {
        // Write length comes from the local file, unlike read, which uses the remote size; the
        // metadata entry stored next uses this operation's timestamp, so both carry one value.
        SerializableOperation operation = new SerializableOperation(Operation.write, local, target).withLength(local.attributes().getSize()).withApplication(application);
        log.debug("Set write timestamp for {} to {}", target, operation.getTimestamp());
        // Timestamp is stored before the operation is submitted
        metadata.write(target, MetadataStorage.Key.write, MetadataStorage.Key.write.toDictionary(operation.getTimestamp()));
        if(!this.submit(operation)) {
            callbacks.verify();
        }
    }

    @Override
    public void write(final List<TransferItem> items, final QueueDiscardCallback discard, final QueueProgressCallback progress, final QueueErrorCallback error, final QueueCoalescedCallback coalesce, final StreamCancelation cancel, final Application application) throws BackgroundException {
        for(TransferItem item : items) {
            // Each item gets its own operation and timestamp, and its metadata write happens just
            // before that item is submitted.
            SerializableOperation operation = new SerializableOperation(Operation.write, item.local, item.remote).withLength(item.local.attributes().getSize()).withApplication(application);
            log.debug("Set write timestamp for {} to {}", item.remote, operation.getTimestamp());
            // Timestamp is stored before the operation is submitted
            metadata.write(item.remote, MetadataStorage.Key.write, MetadataStorage.Key.write.toDictionary(operation.getTimestamp()));
            // Same forwarding as the read batch adapter, plus coalescing notices passed to the
            // caller's coalesce callback.
            if(!this.submit(operation, new ProxyQueueCallbacks(QueueCallbacks.DISABLED) {
                @Override
                public void operationDiscarded(final SerializableOperation... operations) {
                    discard.operationDiscarded(operations);
                }

                @Override
                public void operationCoalesced(final SerializableOperation operation) {
                    coalesce.operationCoalesced(operation);
                }

                @Override
                public void operationProgressed(final TransferProgress t) {
                    progress.operationProgressed(t);
                }

                @Override
                public void operationFailed(final SerializableOperation operation, final BackgroundException failure) {
                    error.operationFailed(operation, failure);
                }

                @Override
                public void validate() throws ConnectionCanceledException {
                    cancel.validate();
                }
            })) {
                // As in the batch read, a thrown failure here stops the loop, so later items get
                // neither a write timestamp nor a submission.
                callbacks.verify();
            }
        }
    }

    @Override
    public void rename(final Local local, final Local ltarget, final Path source, final Path target, final String lockId, final FileStatusService.Status status) throws BackgroundException {
        // The lock id travels inside the operation's attributes rather than as a field of the
        // operation.
        SerializableOperation operation = new SerializableOperation(Operation.rename, local, ltarget, source, target,
                new DefaultPathAttributes().setLockId(lockId));
        // Both source and target get the rename marker with the same timestamp before the
        // operation is queued.
        metadata.write(source, MetadataStorage.Key.rename, MetadataStorage.Key.rename.toDictionary(operation.getTimestamp()));
        metadata.write(target, MetadataStorage.Key.rename, MetadataStorage.Key.rename.toDictionary(operation.getTimestamp()));
        if(!this.submit(operation)) {
            callbacks.verify();
        }
    }

    @Override
    public void rename(final Local local, final Local ltarget, final Path source, final Path target, final String lockId, final QueueDiscardCallback listener) throws BackgroundException {
        SerializableOperation operation = new SerializableOperation(Operation.rename, local, ltarget, source, target,
                new DefaultPathAttributes().setLockId(lockId));
        metadata.write(source, MetadataStorage.Key.rename, MetadataStorage.Key.rename.toDictionary(operation.getTimestamp()));
        metadata.write(target, MetadataStorage.Key.rename, MetadataStorage.Key.rename.toDictionary(operation.getTimestamp()));
        // Only discard events reach the listener; other events fall through to
        // QueueCallbacks.DISABLED.
        if(!this.submit(operation, new ProxyQueueCallbacks(QueueCallbacks.DISABLED) {
            @Override
            public void operationDiscarded(final SerializableOperation... operations) {
                listener.operationDiscarded(operations);
            }
        })) {
            callbacks.verify();
        }
    }

    @Override
    public void delete(final Local local, final Path target,final String lockId,  final FileStatusService.Status status) throws BackgroundException {
        SerializableOperation operation = new SerializableOperation(Operation.delete, local, target,
                new DefaultPathAttributes().setLockId(lockId));
        // Delete records its timestamp under the delete key before submission, in the same way
        // write and rename do.
        metadata.write(target, MetadataStorage.Key.delete, MetadataStorage.Key.delete.toDictionary(operation.getTimestamp()));
        if(!this.submit(operation)) {
            callbacks.verify();
        }
    }

    @Override
    public void delete(final List<LockTransferItem> items, final QueueDiscardCallback listener) throws BackgroundException {
        for(LockTransferItem item : items) {
            SerializableOperation operation = new SerializableOperation(Operation.delete, item.local, item.remote,
                    new DefaultPathAttributes().setLockId(item.getLockId()));
            // Each item gets its own delete timestamp, taken from its own operation, using the
            // lock id that item carries.
            metadata.write(item.remote, MetadataStorage.Key.delete, MetadataStorage.Key.delete.toDictionary(operation.getTimestamp()));
            if(!this.submit(operation, new ProxyQueueCallbacks(QueueCallbacks.DISABLED) {
                @Override
                public void operationDiscarded(final SerializableOperation... operations) {
                    listener.operationDiscarded(operations);
                }
            })) {
                callbacks.verify();
            }
        }
    }

    @Override
    public void mkdir(final Local local, final Path directory) throws BackgroundException {
        SerializableOperation operation = new SerializableOperation(Operation.mkdir, local, directory);
        log.debug("Set write timestamp for {} to {}", directory, operation.getTimestamp());
        // mkdir records its timestamp under the write key, not a key of its own.
        metadata.write(directory, MetadataStorage.Key.write, MetadataStorage.Key.write.toDictionary(operation.getTimestamp()));
        if(!this.submit(operation)) {
            callbacks.verify();
        }
    }

    @Override
    public void timestamp(final Local local, final Path target, final Long ctime, final Long mtime, final Long atime) throws BackgroundException {
        // Starts from default attributes and sets only the given times; for example, ctime null,
        // mtime 1000 and atime null yield attributes with only the modification date set to 1000.
        PathAttributes attr = new DefaultPathAttributes();
        if(ctime != null) {
            attr.setCreationDate(ctime);
        }
        if(mtime != null) {
            attr.setModificationDate(mtime);
        }
        if(atime != null) {
            attr.setAccessedDate(atime);
        }
        // timestamp, chmod, symlink, lock and unlock write no metadata before submitting.
        if(!this.submit(new SerializableOperation(Operation.timestamp, local, target, attr))) {
            callbacks.verify();
        }
    }

    @Override
    public void chmod(final Local local, final Path target, final Permission permission) throws BackgroundException {
        // The permission reaches the queue only through the operation's attributes.
        PathAttributes attr = new DefaultPathAttributes().setPermission(permission);
        if(!this.submit(new SerializableOperation(Operation.chmod, local, target, attr))) {
            callbacks.verify();
        }
    }

    @Override
    public void symlink(final Local lsource, final Local ltarget, final Path source, final Path target) throws BackgroundException {
        // Uses the two-local, two-remote constructor as rename does, but without attributes or a
        // lock id.
        if(!this.submit(new SerializableOperation(Operation.symlink, lsource, ltarget, source, target))) {
            callbacks.verify();
        }
    }

    @Override
    public void lock(final Local local, final Path target) throws BackgroundException {
        if(!this.submit(new SerializableOperation(Operation.lock, local, target))) {
            callbacks.verify();
        }
    }

    @Override
    public void unlock(final Local local, final Path target, final String lockId) throws BackgroundException {
        // Only the lock id is set on the attributes passed with the unlock.
        if(!this.submit(new SerializableOperation(Operation.unlock, local, target,
                new DefaultPathAttributes().setLockId(lockId)
        ))) {
            callbacks.verify();
        }
    }

    /**
     * Records failures that the queue reports for single-item submissions, so the submitting
     * method can rethrow them as BackgroundException.
     */
    private static final class BackgroundExceptionThrowingCallback extends ProxyQueueCallbacks {
        /**
         * Holds at most one failure; a later failure overwrites an earlier one that has not been
         * verified yet.
         */
        private final AtomicReference<BackgroundException> ref = new AtomicReference<>();

        public BackgroundExceptionThrowingCallback() {
            super(QueueCallbacks.DISABLED);
        }

        @Override
        public void operationFailed(final SerializableOperation operation, final BackgroundException failure) {
            // Only failures are captured here; other events go to the proxied
            // QueueCallbacks.DISABLED.
            ref.set(failure);
        }

        public void verify() throws BackgroundException {
            // getAndSet(null) takes and clears the failure in one step, so each recorded failure
            // is thrown by one verify only and a second verify returns normally.
            final BackgroundException failure = ref.getAndSet(null);
            if(failure != null) {
                throw failure;
            }
        }
    }
}
