/*
 * Moves operations from the shared buffer tape into this reader's own worker tape, one at a time.
 * It stops when the callbacks report the queue as stopped, when the buffer yields nothing, or when
 * a failure occurs. The constructor already starts a single-thread pool that runs the worker
 * reader for that tape. Leaving call() wakes and shuts down that pool, so the worker lives exactly
 * as long as this reader.
 */
package ch.iterate.mountainduck.sync.queue.tape;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.threading.LoggingUncaughtExceptionHandler;
import ch.cyberduck.core.threading.ThreadPool;
import ch.cyberduck.core.threading.ThreadPoolFactory;
import ch.iterate.mountainduck.sync.SyncOperations;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.queue.QueueAbortCallback;
import ch.iterate.mountainduck.sync.queue.QueueAcquireCallback;
import ch.iterate.mountainduck.sync.queue.QueueCallbacks;
import ch.iterate.mountainduck.sync.queue.SerializableOperation;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reading operations from buffer tape.
 * Initialize a worker queue and push operations to worker queue for execution
 */
public class TapeSyncQueueBufferReader implements Callable<Void> {
    private static final Logger log = LogManager.getLogger(TapeSyncQueueBufferReader.class.getName());

    private final SerializableOperationQueue bufferQueue;
    private final SerializableOperationQueue workerQueue;
    private final ThreadPool workerPool;
    /**
     * Both this and acquire refer to the same callback chain, seen through two interfaces.
     */
    private final QueueAbortCallback shutdown;
    private final QueueAcquireCallback acquire;

    public TapeSyncQueueBufferReader(final Host bookmark,
                                     final SyncOperations operations,
                                     final MetadataService<Path> metadata,
                                     final SerializableOperationQueue bufferQueue,
                                     final SerializableOperationQueue workerQueue,
                                     final QueueCallbacks callbacks) {
        this.bufferQueue = bufferQueue;
        this.workerQueue = workerQueue;
        this.shutdown = callbacks;
        this.acquire = callbacks;
        // One thread per worker tape, so operations in a tape run one after another. Coalescing,
        // skipping and attribute updating all see the tapes involved.
        this.workerPool = ThreadPoolFactory.get(workerQueue.name(), 1,
                ThreadPool.Priority.valueOf(HostPreferencesFactory.get(bookmark).getProperty("fs.sync.queue.thread.priority")),
                new LinkedBlockingQueue<Runnable>(),
                new LoggingUncaughtExceptionHandler()
        );
        workerPool.execute(
                new TapeSyncQueueWorkerReader(bookmark,
                        workerQueue,
                        operations,
                        new TapeSyncQueueCoalescing(workerQueue, metadata),
                        new TapeSyncQueueOperationSkipper(bufferQueue, workerQueue),
                        new TapeSyncQueueOperationAttributesUpdater(bufferQueue, workerQueue),
                        callbacks
                )
        );
    }

    @Override
    public Void call() {
        try {
            // Checked only between operations; a reader blocked in poll is released by the
            // notifier wakeup that pause() sends.
            while(!shutdown.isStopped()) {
                log.debug("Peek for operation in buffer queue with size {}", bufferQueue.size());
                try {
                    // The buffer tape is shared by every reader. Holding its monitor across poll,
                    // add and remove keeps two readers from moving the same head entry.
                    synchronized(bufferQueue) {
                        final SerializableOperation operation = bufferQueue.poll();
                        // A null result means the wait was woken without an operation, as happens
                        // on pause, and ends this reader.
                        if(null == operation) {
                            // Interrupted
                            log.debug("Abort reading from buffer queue {}", bufferQueue);
                            break;
                        }
                        // Execute operation in worker pool
                        log.debug("Acquired operation {} from queue {}", operation, bufferQueue);
                        // Callbacks learn of the operation before it is written to the worker
                        // tape.
                        acquire.operationQueued(operation);

                        log.info("Put operation {} to worker queue {}", operation, workerQueue);

                        workerQueue.add(operation);
                        log.debug("Remove operation {} from buffer queue {}", operation, bufferQueue);
                        // The buffer entry is dropped only after the worker tape holds it, so a
                        // failure between the two steps leaves the operation stored twice rather
                        // than lost.
                        bufferQueue.remove();
                    }
                }
                catch(Error | Exception e) {
                    log.error("Failure polling buffer queue", e);
                    try {
                        bufferQueue.close();
                    }
                    catch(IOException c) {
                        log.warn("Ignore failure closing queue", e);
                    }
                    break;
                }
            }
        }
        finally {
            // Interrupt because loop may have exited without being notified
            workerQueue.notifier().awake();
            log.info("Shutdown worker pool {}", workerPool);
            // Runs on every exit, normal or failed, after the wakeup lets the worker reader return
            // from its wait.
            workerPool.shutdown(true);
        }
        return null;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TapeSyncQueueBufferReader{");
        sb.append("bufferQueue=").append(bufferQueue);
        sb.append(", workerQueue=").append(workerQueue);
        sb.append('}');
        return sb.toString();
    }
}
