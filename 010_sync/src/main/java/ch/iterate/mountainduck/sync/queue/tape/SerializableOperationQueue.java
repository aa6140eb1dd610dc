/*
 * Queue of serializable operations persisted on disk, with lookups by remote path and by local
 * file. Both lookups scan the in-memory copy while holding the inherited lock, so no add or remove
 * can run during the scan.
 */
package ch.iterate.mountainduck.sync.queue.tape;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.SimplePathPredicate;
import ch.cyberduck.core.exception.BackgroundException;
import ch.iterate.mountainduck.sync.queue.QueueAbortCallback;
import ch.iterate.mountainduck.sync.queue.SerializableOperation;

import com.squareup.tape2.ObjectQueue;

import java.util.HashSet;
import java.util.Set;

public class SerializableOperationQueue extends ConcurrentObjectQueue<SerializableOperation> {

    public SerializableOperationQueue(final Local file,
                                      final ObjectQueue.Converter<SerializableOperation> serializer,
                                      final QueueAbortCallback shutdown) throws BackgroundException {
        super(file, serializer, shutdown);
    }

    /**
     * True when any queued operation's remote path or argument path matches file; with recursive
     * set, it is also true when an operation's remote path lies below file, while the argument
     * path is only compared exactly.
     */
    public boolean contains(final Path file, boolean recursive) {
        lock.lock();
        try {
            for(SerializableOperation operation : memory) {
                if(new SimplePathPredicate(file).test(operation.getRemote())) {
                    return true;
                }
                // Not every operation has an argument path, so a null argument is skipped.
                if(null != operation.getArg()) {
                    if(new SimplePathPredicate(file).test(operation.getArg())) {
                        return true;
                    }
                }
                if(recursive) {
                    if(operation.getRemote().isChild(file)) {
                        return true;
                    }
                }
            }
            return false;
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Returns every queued operation whose local file equals local; the set keeps only one of any
     * operations that are equal to each other, and an empty set means none matched.
     */
    public Set<SerializableOperation> get(final Local local) {
        lock.lock();
        try {
            final Set<SerializableOperation> operations = new HashSet<>();
            for(SerializableOperation operation : memory) {
                if(operation.getLocal().equals(local)) {
                    operations.add(operation);
                }
            }
            return operations;
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Prints every operation in the tape file named by the first argument, using a shutdown
     * callback that never reports stopped.
     */
    public static void main(String[] args) throws Exception {
        SerializableOperationQueue queue = new SerializableOperationQueue(LocalFactory.get(args[0]),
            new TapeBinaryPropertyListConverter(), new QueueAbortCallback() {
            @Override
            public boolean isStopped() {
                return false;
            }
        });
        for(SerializableOperation o : queue.asList()) {
            System.out.println(o.toString());
        }
    }
}
