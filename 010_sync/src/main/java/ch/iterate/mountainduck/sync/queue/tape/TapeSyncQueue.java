/*
 * A persistent sync queue with several workers for one bookmark. Each submitted operation is
 * appended to a buffer tape file. While the queue runs, one buffer reader per worker tape moves
 * operations from the buffer into its own worker tape, where they are executed. open() must be
 * called first: it creates the tape files in the host's queue directory and leaves the queue
 * stopped. resume() starts the readers, pause() stops them and close() closes every tape. One
 * status value, changed under a lock, decides which calls take effect, and a pending counter
 * shared with the callback chain lets flush() wait for running work.
 */
package ch.iterate.mountainduck.sync.queue.tape;

import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.local.DefaultLocalDirectoryFeature;
import ch.cyberduck.core.local.LocalTrashFactory;
import ch.cyberduck.core.pool.SessionPool;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.threading.AlertCallback;
import ch.cyberduck.core.threading.LoggingUncaughtExceptionHandler;
import ch.cyberduck.core.threading.NamedThreadFactory;
import ch.cyberduck.core.threading.ThreadPool;
import ch.cyberduck.core.threading.ThreadPoolFactory;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.FilesystemOperationsErrorCallback;
import ch.iterate.mountainduck.fs.MountResolver;
import ch.iterate.mountainduck.fs.NotificationServiceAlertCallback;
import ch.iterate.mountainduck.sync.SyncOperations;
import ch.iterate.mountainduck.sync.cache.CacheFindCallback;
import ch.iterate.mountainduck.sync.history.FileHistory;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.queue.ChainedQueueCallbacks;
import ch.iterate.mountainduck.sync.queue.FileHistoryQueueCallback;
import ch.iterate.mountainduck.sync.queue.FileStatusQueueCallbacks;
import ch.iterate.mountainduck.sync.queue.LockingQueueNotifier;
import ch.iterate.mountainduck.sync.queue.NotificationQueueErrorCallback;
import ch.iterate.mountainduck.sync.queue.Operation;
import ch.iterate.mountainduck.sync.queue.PauseSyncQueueErrorCallback;
import ch.iterate.mountainduck.sync.queue.QueueCallbacks;
import ch.iterate.mountainduck.sync.queue.QueueNotifier;
import ch.iterate.mountainduck.sync.queue.SerializableOperation;
import ch.iterate.mountainduck.sync.queue.StatusQueueAbortCallback;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TapeSyncQueue implements SyncQueue {
    private static final Logger log = LogManager.getLogger(TapeSyncQueue.class.getName());

    private final Preferences preferences = PreferencesFactory.get();

    private final MetadataService<Path> metadata;
    private final SyncOperations operations;
    private final Listener listener;
    /**
     * Sets both how many worker tapes open() creates and how many reader threads resume() starts,
     * one reader per worker tape.
     */
    private final int numWorkers = preferences.getInteger("fs.sync.queue.pool.size");

    private final AlertCallback alert = new NotificationServiceAlertCallback();
    private final Host bookmark;

    /**
     * Created anew by each resume() and shut down by pause(), so it is null until the first
     * resume.
     */
    private ThreadPool bufferReaderPool;
    /**
     * Null until open() has run; queues() skips it while null.
     */
    private SerializableOperationQueue bufferQueue;
    private final List<SerializableOperationQueue> workerQueues = new ArrayList<>();

    private final Local directory;

    /**
     * A single thread, so pause and resume work runs in submission order: a pause's shutdown of
     * the reader pool finishes before a later resume builds a new pool.
     */
    private final ListeningExecutorService executor
            = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor(new NamedThreadFactory("tape")));
    /**
     * Starts at none; open() moves it to stopped, resume() to idle, pause() through pausing to
     * paused or stopped, and close() back to none.
     */
    private final AtomicReference<Status> status = new AtomicReference<>(Status.none);

    /**
     * Shared with NotifierQueueCallbacks in the callback chain; flush() waits on it reaching zero.
     */
    private final AtomicLong pending = new AtomicLong();

    /**
     * The wait continues only while the queue is not stopped and pending is non-zero; flush()
     * awaits this notifier after a tape drains.
     */
    private final QueueNotifier notifier = new LockingQueueNotifier(new LockingQueueNotifier.AwaitLockConditionAbortCallback() {
        @Override
        public boolean await() {
            if(callbacks.isStopped()) {
                return false;
            }
            if(pending.get() == 0) {
                // Stop waiting if no transfers in progress
                return false;
            }
            return true;
        }
    });
    /**
     * Held by open(), pause() and resume() so that status transitions do not interleave; the other
     * methods read status without it.
     */
    private final Lock sync = new ReentrantLock();

    /**
     * One chain of abort, error, counting, notification, history and file status callbacks, handed
     * to every tape and reader.
     */
    private final QueueCallbacks callbacks;

    /**
     * Takes the tape directory and the bookmark from the session pool's host. Passing this queue
     * to StatusQueueAbortCallback ties the chain's abort state to this queue.
     */
    public TapeSyncQueue(final SyncOperations operations, final SessionPool fs,
                         final MetadataService<Path> metadata,
                         final FileHistory history,
                         final CacheFindCallback cache,
                         final MountResolver mount,
                         final FilesystemOperationsErrorCallback error,
                         final Listener listener) {
        this.directory = SyncQueue.directory(fs.getHost());
        this.bookmark = fs.getHost();
        this.metadata = metadata;
        this.operations = operations;
        this.listener = listener;
        this.callbacks = new ChainedQueueCallbacks(new QueueCallbacks[]{
                new StatusQueueAbortCallback(this),
                new PauseSyncQueueErrorCallback(error),
                new NotifierQueueCallbacks(pending, notifier),
                new NotificationQueueErrorCallback(fs.getHost()),
                new FileHistoryQueueCallback(history, mount),
                new FileStatusQueueCallbacks(metadata, cache, Collections.singleton(listener))
        });
    }

    @Override
    public TapeSyncQueue open() throws BackgroundException {
        log.debug("Await lock {} to open queue", sync);
        sync.lock();
        try {
            // Only the first open from status none builds the tapes; any later call returns at
            // once, so open() may be repeated.
            switch(status.get()) {
                case none:
                    log.info("Open queue in {}", directory);
                    new DefaultLocalDirectoryFeature().mkdir(directory);
                    final Local buffertape = LocalFactory.get(directory, "buffer.tape");
                    final TapeBinaryPropertyListConverter converter = new TapeBinaryPropertyListConverter();
                    // If an existing buffer tape cannot be read, it is moved to the trash and an
                    // empty tape is created in its place, so operations stored in it are dropped
                    // rather than blocking startup.
                    try {
                        this.bufferQueue = new SerializableOperationQueue(LocalFactory.get(directory, "buffer.tape"),
                                converter,
                                callbacks
                        );
                    }
                    catch(BackgroundException e) {
                        // Try if we can reset
                        log.error("Trash corrupt buffer tape with error {}", e.toString());
                        LocalTrashFactory.get().trash(buffertape);
                        this.bufferQueue = new SerializableOperationQueue(buffertape,
                                converter,
                                callbacks
                        );
                    }
                    // Worker tapes are named sync-0.tape up to sync-(numWorkers-1).tape, so with a
                    // pool size of 3 they are sync-0, sync-1 and sync-2; a corrupt one is trashed
                    // and recreated like the buffer tape.
                    for(int i = 0; i < numWorkers; i++) {
                        final Local workertape = LocalFactory.get(directory, String.format("sync-%d.tape", i));
                        log.debug("Create worker thread for tape {}", workertape);
                        try {
                            workerQueues.add(
                                    new SerializableOperationQueue(workertape,
                                            converter,
                                            callbacks
                                    )
                            );
                        }
                        catch(BackgroundException e) {
                            // Try if we can reset
                            log.error("Trash corrupt buffer tape with error {}", e.toString());
                            LocalTrashFactory.get().trash(workertape);
                            workerQueues.add(
                                    new SerializableOperationQueue(workertape,
                                            converter,
                                            callbacks
                                    )
                            );
                        }
                    }
                    // The queue is left stopped rather than idle; nothing is processed until
                    // resume().
                    status.set(Status.stopped);
                    break;
                default:
                    break;
            }
        }
        finally {
            sync.unlock();
        }
        return this;
    }

    public ListenableFuture<Boolean> pause(final Filesystem.Pause cause) {
        log.debug("Await lock {} to pause queue", sync);
        sync.lock();
        try {
            // Only an idle queue can be paused; in every other state the future completes with
            // false at once.
            switch(status.get()) {
                case idle:
                    log.info("Stop queue {}", this);
                    status.set(Status.pausing);
                    log.debug("Status set to {}", status);

                    listener.queueStatusChanged(status.get());

                    return executor.submit(new Callable<Boolean>() {
                        @Override
                        public Boolean call() {
                            // Interrupt to allow shutdown the queue
                            bufferQueue.notifier().awake();
                            // Shutdown gracefully
                            log.debug("Shutdown buffer readers gracefully");
                            bufferReaderPool.shutdown(true);
                            // The status bar notice appears only for a pause caused by an error,
                            // and only when the host preference enables it.
                            if(cause == Filesystem.Pause.error
                                    && HostPreferencesFactory.get(bookmark).getBoolean("fs.sync.queue.reachability.notification.pause.enable")) {
                                // Show notification in status bar
                                alert.alert(bookmark, new ConnectionCanceledException(LocaleFactory.localizedString("Sync Paused", "Disk"),
                                        BookmarkNameProvider.toString(bookmark)));
                            }
                            // A user pause ends in paused, which only a user resume can undo; any
                            // other cause ends in stopped, which an automatic resume may undo.
                            status.set(cause == Filesystem.Pause.user ? Status.paused : Status.stopped);
                            log.debug("Status set to {}", status);

                            listener.queueStatusChanged(status.get());
                            return true;
                        }
                    });
                default:
                    return Futures.immediateFuture(false);
            }
        }
        finally {
            sync.unlock();
        }
    }

    public ListenableFuture<Boolean> resume(final Filesystem.Resume cause) {
        log.debug("Await lock {} to resume queue", sync);
        sync.lock();
        try {
            switch(status.get()) {
                // A user pause is not undone by an automatic resume such as a reachability change.
                case paused:
                    if(cause == Filesystem.Resume.auto) {
                        // Not the user who suspended the queue
                        log.warn("Skip auto resume for {}", this);
                        return Futures.immediateFuture(false);
                    }
                    // Resume transfer
                    break;
                case stopped:
                    // Resume transfer
                    break;
                default:
                    return Futures.immediateFuture(false);
            }
            log.info("Resume queue {}", this);
            // The resume notice is shown only when leaving stopped, not when the user lifts their
            // own pause.
            if(status.get() == Status.stopped) {
                if(HostPreferencesFactory.get(bookmark).getBoolean("fs.sync.queue.reachability.notification.resume.enable")) {
                    // Show notification in status bar
                    this.alert.alert(bookmark, new ConnectionCanceledException(LocaleFactory.localizedString("Resume Sync", "Disk"),
                            BookmarkNameProvider.toString(bookmark)));
                }
            }
            // Set before the readers exist, so submit and getStatus treat the queue as running
            // while the pool is still being built on the executor.
            status.set(Status.idle);

            return executor.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    bufferReaderPool = ThreadPoolFactory.get(bufferQueue.name(), numWorkers,
                            ThreadPool.Priority.valueOf(preferences.getProperty("fs.sync.queue.thread.priority")),
                            new LinkedBlockingQueue<Runnable>(),
                            new LoggingUncaughtExceptionHandler()
                    );
                    // Each reader is bound to one worker tape and starts that tape's worker thread
                    // in its constructor.
                    for(SerializableOperationQueue workerQueue : workerQueues) {
                        bufferReaderPool.execute(new TapeSyncQueueBufferReader(bookmark, operations,
                                metadata, bufferQueue, workerQueue, callbacks));
                    }
                    // Reports busy rather than idle if tapes already hold operations, such as ones
                    // saved before a restart.
                    Status progress = getStatus();
                    listener.queueStatusChanged(progress);
                    return true;
                }
            });
        }
        finally {
            sync.unlock();
        }
    }

    public int size() {
        int size = 0;
        // Sums entries across the buffer tape and every worker tape, so one operation counts once
        // for each tape that holds it.
        for(ConcurrentObjectQueue<SerializableOperation> queue : queues()) {
            size += queue.proxy.size();
        }
        return size;
    }

    public Stats stats() {
        final Stats stats = new Stats(Stats.IDLE);
        for(ConcurrentObjectQueue<SerializableOperation> queue : queues()) {
            // Only read, write, rename, delete and mkdir operations are kept, because the negated
            // predicate is true just for those. Duplicates within a tape are dropped by equals,
            // and an unknown length of -1 adds a file but no bytes.
            for(SerializableOperation type : queue.asList().stream().filter(new StatisticsOperationFilterPredicate().negate()).distinct().collect(Collectors.toList())) {
                stats.files.incrementAndGet();
                if(type.getLength() != -1L) {
                    stats.bytes.addAndGet(type.getLength());
                }
            }
        }
        return stats;
    }

    /**
     * Returns true for any operation outside the five listed; stats() negates it and find()
     * removes matches, so both keep only the five.
     */
    private static final class StatisticsOperationFilterPredicate implements Predicate<SerializableOperation> {
        @Override
        public boolean test(SerializableOperation type) {
            // Ignore simple operations that have no extra network transfer operation
            return !EnumSet.of(
                    Operation.read,
                    Operation.write,
                    Operation.rename,
                    Operation.delete,
                    Operation.mkdir
            ).contains(type.getOperation());
        }
    }

    /**
     * Peeks up to n entries from each tape, not n in total, so the list can hold n times the
     * number of tapes before filtering. Prepending with addAll(0, …) places later worker tapes
     * ahead of earlier ones and buffer entries last. A tape that fails to read is logged and
     * skipped.
     */
    public List<SerializableOperation> find(final int n) {
        List<SerializableOperation> list = new ArrayList<>();
        for(ConcurrentObjectQueue<SerializableOperation> queue : queues()) {
            try {
                list.addAll(0, queue.peek(n));
            }
            catch(IOException e) {
                log.error("Error {} getting {} as list", e, queue);
            }
        }
        list.removeIf(new StatisticsOperationFilterPredicate());
        return list.stream().distinct().collect(Collectors.toList());
    }

    public Set<SerializableOperation> get(final Local local) {
        final List<SerializableOperationQueue> queues = queues();
        // The buffer tape is searched first, then the worker tapes in order; the first non-empty
        // match wins, and no match returns an empty set.
        for(SerializableOperationQueue queue : queues) {
            final Set<SerializableOperation> operations = queue.get(local);
            if(operations.isEmpty()) {
                continue;
            }
            return operations;
        }
        return Collections.emptySet();
    }

    private List<SerializableOperationQueue> queues() {
        List<SerializableOperationQueue> queues = new ArrayList<>();
        if(null != bufferQueue) {
            queues.add(bufferQueue);
        }
        queues.addAll(workerQueues);
        return queues;
    }

    public Status getStatus() {
        // An idle queue that still holds operations in any tape is reported as busy; every other
        // status is returned as is.
        switch(status.get()) {
            case idle:
                if(size() > 0) {
                    return Status.busy;
                }
                break;
        }
        return status.get();
    }

    public Status getStatus(final Path file, final EnumSet<FileStatusService.Status.Flags> flags) {
        // When idle, paused or stopped, a file with an operation in any tape reports busy. The
        // recursive flag is passed on to the tape lookup, which may then match entries below a
        // folder. Pausing, busy or none return the current status.
        switch(status.get()) {
            case idle:
            case paused:
            case stopped:
                // Check if any queue contains a pending operation
                final List<SerializableOperationQueue> queues = queues();
                for(SerializableOperationQueue queue : queues) {
                    if(queue.contains(file, flags.contains(FileStatusService.Status.Flags.recursive))) {
                        return Status.busy;
                    }
                }
        }
        return status.get();
    }

    public boolean submit(final SerializableOperation operation, final QueueCallbacks callbacks) {
        // Operations are accepted in every state except none, including paused and stopped; they
        // stay on the buffer tape until the next resume.
        switch(status.get()) {
            case none:
                // Cannot submit operation after already closed queue
                log.warn("Cannot submit operation {} to closed queue", operation);
                return false;
            default:
                try {
                    log.info("Submit operation {} to buffering queue", operation);
                    bufferQueue.add(operation);
                    // Operations with a second path, such as a target, mark both paths in
                    // progress; otherwise only the remote file is marked.
                    if(operation.getArg() != null) {
                        listener.fileStatusChanged(new HashSet<>(Arrays.asList(operation.getRemote(), operation.getArg())),
                                operation.getOperation(),
                                new FileStatusService.Status(FileStatusService.SyncState.inprogress));
                    }
                    else {
                        listener.fileStatusChanged(Collections.singleton(operation.getRemote()),
                                operation.getOperation(),
                                new FileStatusService.Status(FileStatusService.SyncState.inprogress));
                    }
                    return true;
                }
                catch(IOException e) {
                    // A write failure to the buffer tape is logged and reported as false rather
                    // than thrown.
                    log.error("Failure {} submitting operation {} to buffering queue", e, operation);
                    return false;
                }
        }
    }

    public void flush() throws BackgroundException {
        log.info("Flush queue {}", this);
        try {
            final List<SerializableOperationQueue> queues = queues();
            next:
            for(ConcurrentObjectQueue queue : queues) {
                while(true) {
                    switch(status.get()) {
                        case idle:
                            log.trace("Polling queue {}", queue);
                            // The notifier's condition keeps it waiting while the tape still has
                            // entries; the emptiness check after it decides whether to move on or
                            // poll again.
                            queue.poll(new LockingQueueNotifier(() -> !queue.isEmpty()));
                            if(queue.isEmpty()) {
                                log.info("Flushed queue {}", queue);
                                // All pending operations have been completed
                                log.warn("Await operation counter ({}) to reach zero", pending.get());
                                // An empty tape can still have operations in progress, so this
                                // blocks until pending reaches zero or the queue is stopped.
                                notifier.await();
                                log.info("All operations completed after flush");
                                continue next;
                            }
                            continue;
                        default:
                            // Once the queue leaves idle, for example through a pause, flushing
                            // ends quietly and the remaining tapes are not waited for.
                            log.warn("Skip flushing queue {} in status {}", queue, status.get());
                            return;
                    }
                }
            }
        }
        catch(IOException e) {
            throw new DefaultIOExceptionMappingService().map(e);
        }
    }

    public void close() throws BackgroundException {
        // Closing an unopened or already closed queue does nothing.
        switch(status.get()) {
            case none:
                return;
            default:
                log.info("Shutdown queue {}", this);
                try {
                    log.debug("Closing buffer queue gracefully");

                    bufferQueue.close();

                    log.debug("Clear worker queues");
                }
                catch(IOException e) {
                    throw new DefaultIOExceptionMappingService().map(e);
                }
                finally {
                    // Status drops to none even when closing the buffer fails, so submit rejects
                    // new operations from here on.
                    status.set(Status.none);
                }
                // Each worker tape is removed from the list once it has been closed; an
                // IOException on one is thrown at once.
                for(Iterator<SerializableOperationQueue> iter = workerQueues.iterator(); iter.hasNext(); ) {
                    ConcurrentObjectQueue workerQueue = iter.next();
                    try {
                        log.info("Close sync queue {}", workerQueue);

                        workerQueue.close();
                    }
                    catch(IOException e) {
                        log.error("Failure {} closing worker queue", e.toString());
                        throw new DefaultIOExceptionMappingService().map(e);
                    }
                    iter.remove();
                }
                // Stops the executor that runs pause and resume work.
                executor.shutdown();
                workerQueues.clear();
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TapeSyncQueue{");
        sb.append("operations=").append(operations);
        sb.append(", bookmark=").append(bookmark);
        sb.append(", directory=").append(directory);
        sb.append(", status=").append(status);
        sb.append('}');
        return sb.toString();
    }
}
