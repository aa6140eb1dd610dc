/*
 * Decides whether an operation can be dropped, by comparing it with the current attributes of its
 * remote and with the entries pending in every queue given to the constructor. validate returns
 * the operation when it should proceed and throws OperationSkipException when it is redundant: a
 * timestamp or chmod that sets values already present, a delete while a write to the same file is
 * pending, a duplicate of a pending entry, or an operation on a file or under a directory with a
 * pending purge or delete. A pending rename of the same file or of a parent ends the checks early
 * and lets the operation through.
 */
package ch.iterate.mountainduck.sync.queue.tape;

import ch.iterate.mountainduck.fs.FilesystemCacheReference;
import ch.iterate.mountainduck.sync.queue.Operation;
import ch.iterate.mountainduck.sync.queue.OperationSkipException;
import ch.iterate.mountainduck.sync.queue.SerializableOperation;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TapeSyncQueueOperationSkipper {
    private static final Logger log = LogManager.getLogger(TapeSyncQueueOperationSkipper.class.getName());

    private final ConcurrentObjectQueue<SerializableOperation>[] queues;

    @SafeVarargs
    public TapeSyncQueueOperationSkipper(final ConcurrentObjectQueue<SerializableOperation>... queues) {
        this.queues = queues;
    }

    /**
     * Test if file reference is valid. If throwing OperationSkipException the operation can safely be omitted
     */
    public SerializableOperation validate(final SerializableOperation operation) throws OperationSkipException {
        // A null operation passes through as null instead of throwing.
        if(null == operation) {
            return null;
        }
        // Validate attributes
        switch(operation.getOperation()) {
            case timestamp:
                // Both the modification and the creation date must match for the timestamp
                // operation to be skipped; a difference in either one lets it proceed.
                if(operation.getRemote().attributes().getModificationDate() == operation.getAttr().getModificationDate()
                        && operation.getRemote().attributes().getCreationDate() == operation.getAttr().getCreationDate()) {
                    log.warn("Skip setting equal timestamps {} for {}", operation.getAttr(), operation);
                    throw new OperationSkipException(operation, String.format("Skip operation %s with equal timestamps", operation));
                }
                break;
            case chmod:
                // Compares the permission masks with equals; only an equal mask skips.
                if(operation.getRemote().attributes().getPermission().equals(operation.getAttr().getPermission())) {
                    log.warn("Skip setting equal permission {} for {}", operation.getAttr().getPermission(), operation);
                    throw new OperationSkipException(operation, String.format("Skip operation %s with equal permission mask", operation));
                }
                break;
        }
        // Validate operation order in queue
        switch(operation.getOperation()) {
            case delete:
                // For delete we must check the whole queue as modifications could have already been queued.
                for(ConcurrentObjectQueue<SerializableOperation> queue : queues) {
                    for(SerializableOperation next : queue.asList()) {
                        if(next.equals(operation)) {
                            continue;
                        }
                        switch(next.getOperation()) {
                            case write:
                                // File scheduled for delete has a modification queued
                                if(new FilesystemCacheReference(operation.getRemote()).test(next.getRemote())) {
                                    throw new OperationSkipException(operation, String.format("Skip operation %s with pending write for file %s", operation, next.getRemote()));
                                }
                        }
                    }
                }
                break;
            default:
                for(ConcurrentObjectQueue<SerializableOperation> queue : queues) {
                    final List<SerializableOperation> pending = queue.asList();
                    // Index 0 is left out, so the entry at the head of a queue is never treated as
                    // a duplicate or a related operation here.
                    for(int i = 1; i < pending.size(); i++) {
                        final SerializableOperation next = pending.get(i);
                        if(next.equals(operation)) {
                            // Test for equal operation
                            switch(operation.getOperation()) {
                                case timestamp:
                                case chmod:
                                case write:
                                case lock:
                                case unlock:
                                    log.info("Duplicate found for {}", operation);
                                    // A duplicate write is kept when any entry in this queue, head
                                    // included, is a rename whose remote is equal by Path
                                    // equality. The scan then continues, so a later entry can
                                    // still skip it.
                                    if(operation.getOperation() == Operation.write && pending.stream().anyMatch(o -> o.getOperation() == Operation.rename && o.getRemote().equals(operation.getRemote()))) {
                                        // Keep write with pending rename for same file
                                        continue;
                                    }
                                    log.debug("Skip duplicate operation {}", operation);
                                    throw new OperationSkipException(operation, String.format("Skip duplicate operation %s", operation));
                            }
                        }
                        else {
                            // Test for related operation
                            switch(next.getOperation()) {
                                // Perform checks for other operations in queue
                                case rename:
                                    // Intersecting operations rename -> write; rename -> mkdir
                                    if(new FilesystemCacheReference(operation.getRemote()).test(next.getRemote())) {
                                        // Source of a rename scheduled already. Proceed with queuing.
                                        return operation;
                                    }
                                    // Like the same-file case above, a child of the renamed path
                                    // returns at once and ends the whole validation: entries
                                    // behind the rename and any later queues are not checked, so a
                                    // pending delete further back won't skip it.
                                    if(new FilesystemCacheReference(operation.getRemote()).isChild(next.getRemote())) {
                                        // Child of renamed parent directory
                                        return operation;
                                    }
                                    break;
                                case purge:
                                    // Only read operations are skipped for a pending purge, on the
                                    // same file or under a purged parent; other types pass this
                                    // entry.
                                    if(Operation.read == operation.getOperation()) {
                                        if(new FilesystemCacheReference(operation.getRemote()).test(next.getRemote())) {
                                            // Pending purge for file to be added for download
                                            log.warn("Skip operation {} with pending purge for file {}", operation, next.getRemote());
                                            throw new OperationSkipException(operation, String.format("Skip operation %s with pending purge for file %s", operation, next.getRemote()));
                                        }
                                        if(new FilesystemCacheReference(operation.getRemote()).isChild(next.getRemote())) {
                                            // Parent directory purged should skip read operation
                                            log.warn("Skip operation {} with pending purge for parent {}", operation, next.getRemote());
                                            throw new OperationSkipException(operation, String.format("Skip operation %s with pending purge for parent %s", operation, next.getRemote()));
                                        }
                                    }
                                    break;
                                case delete:
                                    // Every type but rename is skipped for a pending delete of the
                                    // same file or of a parent directory; a rename passes this
                                    // entry.
                                    if(Operation.rename != operation.getOperation()) {
                                        if(new FilesystemCacheReference(operation.getRemote()).test(next.getRemote())) {
                                            // Delete for file scheduled already
                                            log.warn("Skip operation {} with pending delete for file {}", operation, next.getRemote());
                                            throw new OperationSkipException(operation, String.format("Skip operation %s with pending delete for file %s", operation, next.getRemote()));
                                        }
                                        if(new FilesystemCacheReference(operation.getRemote()).isChild(next.getRemote())) {
                                            // Parent directory deleted should skip operation
                                            log.warn("Skip operation {} with pending delete for parent {}", operation, next.getRemote());
                                            throw new OperationSkipException(operation, String.format("Skip operation %s with pending delete for parent %s", operation, next.getRemote()));
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                }
                break;
        }
        // Reached when nothing threw or returned early, e.g. a write to a file with only unrelated
        // reads queued.
        return operation;
    }
}
