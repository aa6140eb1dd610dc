/*
 * Rewrites the source path of queued rename operations after a rename or a write, so a pending
 * rename refers to the file under its current path. update scans every queue given to the
 * constructor and changes matching renames in place through withRemote; all other operation types
 * do nothing.
 */
package ch.iterate.mountainduck.sync.queue.tape;

import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.FilesystemCacheReference;
import ch.iterate.mountainduck.sync.queue.SerializableOperation;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TapeSyncQueueOperationAttributesUpdater {
    private static final Logger log = LogManager.getLogger(TapeSyncQueueOperationAttributesUpdater.class.getName());

    private final ConcurrentObjectQueue<SerializableOperation>[] queues;

    @SafeVarargs
    public TapeSyncQueueOperationAttributesUpdater(final ConcurrentObjectQueue<SerializableOperation>... queues) {
        this.queues = queues;
    }

    /**
     * Update attributes
     */
    public void update(final SerializableOperation operation) {
        switch(operation.getOperation()) {
            case rename:
            case write:
                for(ConcurrentObjectQueue<SerializableOperation> queue : queues) {
                    final List<SerializableOperation> pending = queue.asList();
                    // Starts at index 1, so the entry at the head of each queue is never
                    // rewritten.
                    for(int i = 1; i < pending.size(); i++) {
                        final SerializableOperation next = pending.get(i);
                        switch(next.getOperation()) {
                            case rename:
                                Path f;
                                // The path to match is the rename target from getArg for a rename,
                                // or the written remote for a write. A queued rename whose remote
                                // tests equal then takes that Path object as its remote.
                                switch(operation.getOperation()) {
                                    case rename:
                                        f = operation.getArg();
                                        break;
                                    default:
                                        f = operation.getRemote();
                                        break;
                                }
                                if(new FilesystemCacheReference(next.getRemote()).test(f)) {
                                    // Rename after create
                                    // Update transfer source name
                                    log.debug("Update source attributes for {} with {}", next, f);
                                    next.withRemote(f);
                                }
                        }
                    }
                }
        }
    }
}
