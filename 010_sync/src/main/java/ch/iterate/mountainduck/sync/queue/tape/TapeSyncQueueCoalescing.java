/*
 * Batches queued sync operations that can run together with a given operation, and keeps a
 * per-file skip count in metadata so that duplicates merged into a batch are dropped later.
 * collect scans a snapshot of the shared queue, returns the coalesced entries keyed by transfer
 * item, and raises the skip count for redundant entries. check consumes one skip reference through
 * clear and throws OperationSkipException when a skip entry exists. The count is stored as a
 * string under the skip key of the metadata service, so it is shared with anything using the same
 * metadata.
 */
package ch.iterate.mountainduck.sync.queue.tape;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.transfer.TransferItem;
import ch.iterate.mountainduck.fs.FilesystemCacheReference;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;
import ch.iterate.mountainduck.sync.queue.LockTransferItem;
import ch.iterate.mountainduck.sync.queue.Operation;
import ch.iterate.mountainduck.sync.queue.OperationSkipException;
import ch.iterate.mountainduck.sync.queue.QueueCoalescedCallback;
import ch.iterate.mountainduck.sync.queue.SerializableOperation;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TapeSyncQueueCoalescing {
    private static final Logger log = LogManager.getLogger(TapeSyncQueueCoalescing.class.getName());

    private final ch.iterate.mountainduck.sync.queue.tape.ConcurrentObjectQueue<SerializableOperation> queue;
    private final MetadataService<Path> metadata;

    /**
     * Both values are read once from preferences when the class loads; a DELAY of zero or less
     * turns off the wait in collect.
     */
    private static final long DELAY = PreferencesFactory.get().getLong("fs.sync.coalesce.delay.ms");
    /**
     * Caps the scan counter n, which counts the start operation and same-file entries as well as
     * coalesced ones, so the returned map holds at most LIMIT entries.
     */
    private static final int LIMIT = PreferencesFactory.get().getInteger("fs.sync.coalesce.limit");

    public TapeSyncQueueCoalescing(final ch.iterate.mountainduck.sync.queue.tape.ConcurrentObjectQueue<SerializableOperation> queue,
                                   final MetadataService<Path> metadata) {
        this.queue = queue;
        this.metadata = metadata;
    }

    /**
     * Inspect queue and perform merge operation
     *
     * @return Transfer items with the queued operations coalesced with the given operation
     */
    public Map<TransferItem, SerializableOperation> collect(final SerializableOperation operation, final QueueCoalescedCallback listener) {
        // Coalesces only entries whose operation type equals that of the given operation.
        return this.collect(operation, EnumSet.of(operation.getOperation()), listener);
    }

    public Map<TransferItem, SerializableOperation> collect(final SerializableOperation operation, final EnumSet<Operation> types, final QueueCoalescedCallback listener) {
        // Introduce a short delay to collect more possible items in short intervals through coalescing
        if(DELAY > 0) {
            log.warn("Delay coalescing for {}ms for operation {}", DELAY, operation);
            try {
                // Blocks the calling thread before the queue snapshot is taken, so operations
                // enqueued during the wait can still join the batch.
                TimeUnit.MILLISECONDS.sleep(DELAY);
            }
            catch(InterruptedException e) {
                // Restores the interrupt status and goes on to coalesce without waiting out the
                // full delay.
                Thread.currentThread().interrupt();
                log.warn("Failure with delay for coalescing of operation {}. {}", operation, e.getMessage());
            }
        }
        // Find operation of same type
        final Map<TransferItem, SerializableOperation> transfers = new LinkedHashMap<>();
        int n = 0;
        // Nothing is removed from the queue here. Example with LIMIT 3, no flags set and queue
        // [write A, write B, chmod B, write C, read D] for write A: write A is the start (n=1),
        // write B is added (n=2), chmod B is passed over, write C is added (n=3), and read D meets
        // the limit, so the result is {B, C}.
        for(final SerializableOperation next : queue.asList()) {
            // Maximum limit of item in a single transfer
            if(n >= LIMIT) {
                log.debug("Stop coalescing after {} operations", n);
                break;
            }
            // Limit to specific type
            if(types.contains(next.getOperation())) {
                // Start operation
                if(0 == n && next.equals(operation)) {
                    ++n;
                    continue;
                }
                if(!new FilesystemCacheReference(next.getRemote()).test(operation.getRemote())) {
                    // File operation for different file
                    if(null != metadata.read(next.getRemote(), MetadataStorage.Key.skip)) {
                        // Skip to avoid redundant operations
                        log.warn("Ignore operation {} with skip flag set", next);
                        continue;
                    }
                    if(null != metadata.read(next.getRemote(), MetadataStorage.Key.error)) {
                        // Stop coalescing if file is marked as erroneous. Do not allow adding item to batch.
                        log.warn("Ignore operation {} with error flag set and abort coalescing", next);
                        break;
                    }
                    // Duplicates are found through key equality of a LockTransferItem built from
                    // remote, local and lock id. A second hit is not added but has its skip count
                    // raised, so check drops it later.
                    if(!transfers.containsKey(new LockTransferItem(next.getRemote(), next.getLocal(), next.getAttr().getLockId()))) {
                        // Add to coalesced files for removal from queue
                        log.info("Add transfer item {}", new LockTransferItem(next.getRemote(), next.getLocal(), next.getAttr().getLockId()));
                        transfers.put(new LockTransferItem(next.getRemote(), next.getLocal(), next.getAttr().getLockId()), next);
                        log.info("Coalesce {} with {} in single transfer ({} items)", next, operation, transfers.size());
                        listener.operationCoalesced(next);
                    }
                    else {
                        // Adding item would create another redundant duplicate
                        log.warn("Set skip flag for file {} with duplicate operation already coalesced {}", next.getRemote(), next);
                        this.skip(next);
                    }
                }
                else {
                    // A same-file entry that is not equal to the operation is neither added nor
                    // skipped, but it still counts towards n.
                    if(operation.equals(next)) {
                        // File operation for same file at same position (maintaining order)
                        log.warn("Set skip flag for file {} with duplicate operation {}", next.getRemote(), next);
                        this.skip(next);
                    }
                }
                ++n;
            }
            else if(Operation.timestamp.equals(next.getOperation())
                    || Operation.chmod.equals(next.getOperation())
            ) {
                // Skip over
                log.debug("Skip over {}", next);
            }
            else {
                // Stop merging when next not of same type reached after start operation. Maintain order.
                log.debug("Stop merging operations for {}", operation);
                break;
            }
        }
        log.info("Coalesced {} files for operation {}", transfers.size(), operation);
        return transfers;
    }

    public void check(final SerializableOperation operation) throws OperationSkipException {
        // Check for skip flag set in the meantime
        switch(operation.getOperation()) {
            case write:
            case read:
            case delete:
            case mkdir:
                if(null != metadata.read(operation.getRemote(), MetadataStorage.Key.skip)) {
                    // Remove flag to allow further processing
                    this.clear(operation);
                    log.warn("Skip operation {} already coalesced", operation);
                    throw new OperationSkipException(operation, String.format("Skip operation %s previously coalesced", operation));
                }
        }
    }

    public void clear(final SerializableOperation operation) {
        // Each call writes the count lowered by one, and the skip entry is deleted only when the
        // result is exactly 0.
        if(0L == this.decrementSkip(operation.getRemote())) {
            // Clear skip flag if no reference remaining
            log.debug("Delete skip flag for file {}", operation.getRemote());
            metadata.delete(operation.getRemote(), MetadataStorage.Key.skip);
        }
    }

    public void skip(final SerializableOperation operation) {
        this.incrementSkip(operation.getRemote());
    }

    /**
     * Read-modify-write of the stored count that returns the new value, e.g. an absent entry reads
     * as 0 and is written as 1.
     */
    private long incrementSkip(final Path file) {
        long count = this.readSkipCount(file);
        this.writeSkipCount(file, ++count);
        return count;
    }

    private long decrementSkip(final Path file) {
        long count = this.readSkipCount(file);
        this.writeSkipCount(file, --count);
        return count;
    }

    /**
     * Replaces the whole skip dictionary with one entry holding the count as a decimal string.
     */
    private void writeSkipCount(final Path file, final long value) {
        NSDictionary skip = new NSDictionary();
        skip.put(MetadataStorage.Key.skip.name(), String.valueOf(value));
        metadata.write(file, MetadataStorage.Key.skip, skip);
    }

    /**
     * Returns 0 when no dictionary or no entry is stored; a non-numeric entry makes Long.parseLong
     * throw NumberFormatException.
     */
    private long readSkipCount(final Path file) {
        final NSDictionary skip = metadata.read(file, MetadataStorage.Key.skip);
        if(null != skip) {
            final NSObject value = skip.objectForKey(MetadataStorage.Key.skip.name());
            if(null != value) {
                return Long.parseLong(value.toString());
            }
        }
        return 0L;
    }
}
