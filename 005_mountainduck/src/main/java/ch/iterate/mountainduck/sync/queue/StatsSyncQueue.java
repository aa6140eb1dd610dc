/*
 * Wraps another sync queue and tracks the operations submitted through it. While a submit call
 * runs, it adds that submit's files and bytes to the counters. It keeps each operation in an
 * in-progress list and removes it when the wrapped queue reports it as discarded or failed.
 * Callers read this list to page through pending operations, to ask whether a path or the folders
 * above it are busy, and to block in flush until the list is empty before the wrapped queue is
 * flushed. The lock and condition serve only to wake a waiting flush when submit changes the
 * counters.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.SimplePathPredicate;
import ch.cyberduck.core.exception.BackgroundException;
import ch.iterate.mountainduck.fs.FileStatusService;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keep track of current operation queue size and resolve status dependencies of file from queue
 */
public class StatsSyncQueue extends ProxySyncQueue {
    private static final Logger log = LogManager.getLogger(StatsSyncQueue.class.getName());

    /**
     * Running totals of files and bytes for submit calls that have not yet returned. They start
     * from the IDLE value and are shared with callers of stats().
     */
    private final SyncQueue.Stats stats = new SyncQueue.Stats(SyncQueue.Stats.IDLE);
    /**
     * Transfers in progress
     */
    private final List<SerializableOperation> inprogress = new CopyOnWriteArrayList<>();

    private final SyncQueue proxy;

    /**
     * Prevents concurrent access to shared state
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Signalled for state changes made from the queue
     */
    private final Condition await = lock.newCondition();

    public StatsSyncQueue(SyncQueue proxy) {
        super(proxy);
        this.proxy = proxy;
    }

    @Override
    public boolean submit(final SerializableOperation operation, final QueueCallbacks callback) {
        log.debug("Submit operation {}", operation);
        // The operation is added before delegating, so status queries report it as busy even while
        // the wrapped queue is still accepting it.
        inprogress.add(operation);
        stats.files.incrementAndGet();
        // A length of -1 means unknown and is left out of the byte total. For example, submits of
        // 100 and -1 bytes count two files but only 100 bytes.
        if(operation.getLength() != -1L) {
            stats.bytes.addAndGet(operation.getLength());
        }
        this.signal();
        try {
            // Wraps the caller's callback so that discarded and failed operations leave the
            // in-progress list before the caller is told about them.
            return super.submit(operation, new ProxyQueueCallbacks(callback) {
                @Override
                public void operationDiscarded(final SerializableOperation... operations) {
                    for(SerializableOperation operation : operations) {
                        log.debug("Discard operation {}", operation);
                        inprogress.remove(operation);
                    }
                    super.operationDiscarded(operations);
                }

                @Override
                public void operationFailed(final SerializableOperation operation, final BackgroundException failure) {
                    log.debug("Discard operation {}", operation);
                    inprogress.remove(operation);
                    super.operationFailed(operation, failure);
                }
            });
        }
        finally {
            // The counters are reverted whether submit returns or throws, so they only ever cover
            // submits still in flight. The in-progress list is not touched here.
            stats.files.decrementAndGet();
            if(operation.getLength() != -1L) {
                stats.bytes.addAndGet(-operation.getLength());
            }
            this.signal();
        }
    }

    /**
     * Returns at most limit operations, in submission order, from a snapshot of the copy-on-write
     * list. A negative limit makes Stream.limit throw IllegalArgumentException.
     */
    public List<SerializableOperation> find(final int limit) {
        return inprogress.stream().limit(limit).collect(Collectors.toList());
    }

    public int size() {
        return inprogress.size();
    }

    private void signal() {
        lock.lock();
        try {
            await.signalAll();
        }
        finally {
            lock.unlock();
        }
    }

    public void flush() throws BackgroundException {
        lock.lock();
        try {
            // Removals from the list do not signal the condition, so the size is checked again at
            // least once a second. An interrupt restores the thread's interrupt flag and ends the
            // wait, but the wrapped queue is still flushed.
            while(this.size() > 0) {
                log.warn("Await flush for {}", stats);
                await.await(1, TimeUnit.SECONDS);
            }
        }
        catch(InterruptedException e) {
            Thread.currentThread().interrupt();
            log.warn("Interrupted flush with failure {}", e.toString(), e);
        }
        finally {
            lock.unlock();
        }
        proxy.flush();
    }

    /**
     * The file is busy if any in-progress operation's remote or argument path matches it. With the
     * recursive flag, it is also busy when operation.getRemote().isChild(file) holds, which lets a
     * folder report busy for work on its contents. A null remote or argument is skipped for that
     * check.
     */
    public SyncQueue.Status getStatus(final Path file, final EnumSet<FileStatusService.Status.Flags> flags) {
        for(SerializableOperation operation : inprogress) {
            if(null != operation.getRemote() && new SimplePathPredicate(file).test(operation.getRemote())) {
                return SyncQueue.Status.busy;
            }
            if(null != operation.getArg() && new SimplePathPredicate(file).test(operation.getArg())) {
                return SyncQueue.Status.busy;
            }
            if(flags.contains(FileStatusService.Status.Flags.recursive) && null != operation.getRemote() && operation.getRemote().isChild(file)) {
                return SyncQueue.Status.busy;
            }
        }
        return SyncQueue.Status.idle;
    }

    /**
     * The queue is busy while any tracked operation remains. Otherwise it reports whatever status
     * the wrapped queue gives.
     */
    public SyncQueue.Status getStatus() {
        if(!inprogress.isEmpty()) {
            return SyncQueue.Status.busy;
        }
        return proxy.getStatus();
    }

    /**
     * When nothing is tracked it returns a fresh idle stats object. Otherwise it returns the live
     * counters, which keep changing after the call.
     */
    public SyncQueue.Stats stats() {
        if(inprogress.isEmpty()) {
            return new SyncQueue.Stats(SyncQueue.Stats.IDLE);
        }
        return stats;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("StatsSyncQueue{");
        sb.append("proxy=").append(proxy);
        sb.append(", stats=").append(stats);
        sb.append('}');
        return sb.toString();
    }
}
