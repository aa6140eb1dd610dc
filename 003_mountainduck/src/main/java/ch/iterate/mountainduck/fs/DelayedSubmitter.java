/*
 * Runs one operation per key after a delay, keeping only the newest submission for each key.
 * submit stores a DelayedEntry and a reference count in references and queues a task at once. The
 * task runs the callback if the entry is still current and due; otherwise it parks the entry in an
 * LRU cache, whose expiry, driven by periodic evict calls, reaches onRemoval and queues it again.
 * One lock serialises submit, remove, get, close and every task including its callback. open must
 * run before tasks execute, since they switch on status, which is unset until then.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.cache.LRUCache;
import ch.cyberduck.core.threading.LoggingUncaughtExceptionHandler;
import ch.cyberduck.core.threading.ScheduledThreadPool;
import ch.cyberduck.core.threading.ThreadPool;
import ch.cyberduck.core.threading.ThreadPoolFactory;

import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Submit operation delayed. Cancelable. Used to coalesce multiple operations submitted for the same key.
 */
public class DelayedSubmitter<Key, Operation> implements RemovalListener<Key, DelayedSubmitter.DelayedEntry<Operation>> {
    private static final Logger log = LogManager.getLogger(DelayedSubmitter.class.getName());

    private final Callback<Operation> callback;

    /**
     * Serves as the cache expiry, that is, how long a parked entry waits before being re-checked.
     * When it is below 2500 ms it is also the eviction period.
     */
    private final long interval;

    // Main LRU cache holding map of delayed tasks
    private final LRUCache<Key, DelayedEntry<Operation>> memory;

    // Thread pool running delayed operations
    private final ThreadPool submitter = ThreadPoolFactory.get("delayed", new LoggingUncaughtExceptionHandler());
    // Scheduled cleanup of expired entries
    private final ScheduledThreadPool cleanup = new ScheduledThreadPool("submitter-cleanup");

    // Control concurrent workers
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Wraps the delayed thread pool so flush can wait for finished tasks one at a time.
     */
    private final CompletionService<Void> completionService;

    private final AtomicInteger pending = new AtomicInteger(0);

    /**
     * Holds, per key, the number of submits not yet matched by a remove, plus the latest entry. A
     * task compares its own entry with this one by identity to tell whether it was superseded.
     */
    private final Map<Key, Reference<Operation>> references = new ConcurrentHashMap<>();

    private Status status;

    /**
     * Returning false means not completed: a repeatable entry is resubmitted with a fresh
     * timestamp and a single-shot one is dropped.
     */
    public interface Callback<Operation> {
        /**
         * @param object Delayed file
         * @return True to indicate the operation is completed.
         */
        boolean invoke(Operation object);
    }

    private enum Status {
        running,
        stopped
    }

    private static final class Reference<Operation> {
        private final AtomicInteger count = new AtomicInteger(0);
        private DelayedEntry<Operation> entry;
    }

    public DelayedSubmitter(final Callback<Operation> callback,
                            final long interval) {
        this.callback = callback;
        this.interval = interval;
        // The cache reports removals to this instance and entries expire after interval ms; only
        // expiry leads to rescheduling.
        this.memory = LRUCache.build(this,
                // Main LRU cache
                -1L,
                interval,
                false);
        this.completionService = new ExecutorCompletionService<Void>(submitter.executor());
    }

    public void open() {
        cleanup.schedule(new Runnable() {
            @Override
            public void run() {
                // Trigger the LRU cache to purge expired entries
                memory.evict();
                // Reschedules itself so eviction repeats, for example every 2500 ms for an
                // interval of 10000 ms, or every 1000 ms for an interval of 1000 ms.
                cleanup.schedule(this, Math.min(2500L, interval), TimeUnit.MILLISECONDS);
            }
        }, Math.min(2500L, interval), TimeUnit.MILLISECONDS);
        status = Status.running;
    }

    /**
     * Undoes one submit. While other submits for the key remain counted, only the count drops: two
     * submits and one remove leave count 1 and the job still scheduled. At zero, or when there is
     * no reference, the key leaves both maps and any queued task for it skips.
     */
    public void remove(final Key file) {
        lock.lock();
        try {
            final Reference<Operation> reference = references.get(file);
            if(null != reference) {
                if(reference.count.decrementAndGet() > 0) {
                    log.debug("Decrement reference count to {} for file {}", reference.count.get(), file);
                    return;
                }
            }
            references.remove(file);
            log.debug("Remove operation for file {}", file);
            // Explicit removal is not an expiry, so onRemoval does not reschedule the entry.
            memory.remove(file);
        }
        finally {
            lock.unlock();
        }
    }

    public void submit(final Key file, final Operation operation) {
        // With zero delay and no repeat, the entry is due as soon as a pool thread runs its task.
        this.submit(file, operation, 0L);
    }

    public void submit(final Key file, final Operation operation, final Long delay) {
        this.submit(file, operation, System.currentTimeMillis(), delay, false);
    }

    public void submit(final Key file, final Operation operation, final boolean repeat) {
        this.submit(file, operation, System.currentTimeMillis(), 0L, repeat);
    }

    public void submit(final Key file, final Operation operation, final Long timestamp, final Long delay, final boolean repeat) {
        lock.lock();
        try {
            // Every submit raises the count, so n submits take n remove calls to cancel the key.
            final Reference<Operation> reference = references.computeIfAbsent(file, k -> new Reference<>());
            final int count = reference.count.incrementAndGet();
            log.debug("Submit operation for file {} with delay {}/{} and repeat {} (reference count {})", file, timestamp, delay, repeat, count);
            final DelayedEntry<Operation> entry = new DelayedEntry<Operation>(operation, timestamp, delay, repeat);
            // Replacing the entry makes any earlier task still queued for this key skip as
            // superseded; this is how repeated submits coalesce.
            reference.entry = entry;
            // Queued at once even with a delay; the task parks the entry in the cache if it is not
            // yet due.
            schedule(file, entry);
        }
        finally {
            lock.unlock();
        }
    }

    public boolean contains(final Key file) {
        lock.lock();
        try {
            return references.containsKey(file);
        }
        finally {
            lock.unlock();
        }
    }

    public DelayedEntry<Operation> get(final Key file) {
        lock.lock();
        try {
            final Reference<Operation> reference = references.get(file);
            return null == reference ? null : reference.entry;
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * The pools are shut down before status is set. A task that still gets the lock afterwards
     * sees stopped and does nothing.
     */
    public void close() {
        cleanup.shutdown(false);
        // Stop threads
        submitter.shutdown(false);
        lock.lock();
        try {
            status = Status.stopped;
            // Clear all entries in cache
            memory.clear();
            references.clear();
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public void onRemoval(final RemovalNotification<Key, DelayedEntry<Operation>> notification) {
        // Only expiry reschedules; explicit removal and other causes are ignored.
        switch(notification.getCause()) {
            case EXPIRED:
                schedule(notification.getKey(), notification.getValue());
                break;
        }
    }

    /**
     * Polls completions in one-second steps and ignores task failures and timeouts. It also waits
     * while entries sit in the cache, so it returns only once parked and repeating entries are
     * finished as well.
     */
    public void flush() throws InterruptedException {
        while(pending.get() > 0 || !memory.isEmpty()) {
            log.debug("Await completion for {} pending tasks", pending.get());
            try {
                final Future<Void> future = completionService.poll(1, TimeUnit.SECONDS);
                if(null == future) {
                    continue;
                }
                future.get(1, TimeUnit.SECONDS);
            }
            catch(ExecutionException | TimeoutException e) {
                // Ignore
            }
        }
    }

    private void schedule(final Key file, final DelayedEntry<Operation> entry) {
        // Counted before queuing, so flush cannot see zero between queuing and running.
        pending.incrementAndGet();
        completionService.submit(new SubmitterCallable(entry, file));
    }

    /**
     * Immutable value. Equality and hash use only the operation and ignore timestamp, delay and
     * repeat.
     */
    protected static class DelayedEntry<Operation> {
        /**
         * Timestamp of operation
         */
        private final long timestamp;

        /**
         * Delay after timestamp before the operation is run
         */
        private final long delay;

        /**
         * Operation to complete
         */
        private final Operation operation;

        /**
         * True to reschedule when the operation is not completed
         */
        private final boolean repeat;

        public DelayedEntry(final Operation operation, final long timestamp, final long delay, final boolean repeat) {
            this.operation = operation;
            this.timestamp = timestamp;
            this.delay = delay;
            this.repeat = repeat;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public long getDelay() {
            return delay;
        }

        public boolean isRepeat() {
            return repeat;
        }

        public Operation getOperation() {
            return operation;
        }

        @Override
        public boolean equals(final Object o) {
            if(this == o) {
                return true;
            }
            if(o == null || getClass() != o.getClass()) {
                return false;
            }
            final DelayedEntry<?> that = (DelayedEntry<?>) o;
            return operation.equals(that.operation);
        }

        @Override
        public int hashCode() {
            return Objects.hash(operation);
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("DelayedEntry{");
            sb.append("operation=").append(operation);
            sb.append(", timestamp=").append(timestamp);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Runs on the delayed pool, one instance each time an entry is scheduled.
     */
    private class SubmitterCallable implements Callable<Void> {
        private final DelayedEntry<Operation> entry;
        private final Key file;

        public SubmitterCallable(final DelayedEntry<Operation> entry, final Key file) {
            this.entry = entry;
            this.file = file;
        }

        @Override
        public Void call() {
            try {
                // Held across the callback, so callbacks for all keys run one at a time and
                // submit, remove and get wait meanwhile.
                lock.lock();
                try {
                    switch(status) {
                        case running:
                            final Reference<Operation> reference = references.get(file);
                            if(null == reference) {
                                // Entry has been deleted
                                log.debug("Skip removed operation for file {}", file);
                                break;
                            }
                            // Compares by identity, not equals, so a later submit of an equal
                            // operation still counts as a different entry.
                            if(reference.entry != entry) {
                                // Entry has been replaced by another entry for this file
                                log.debug("Skip superseded operation for file {}", file);
                                break;
                            }
                            // Due once now reaches timestamp plus delay: a timestamp of 1000 and a
                            // delay of 500 run from 1500 ms on. Before that, the entry is parked
                            // below.
                            if(System.currentTimeMillis() >= this.entry.getTimestamp() + this.entry.getDelay()) {
                                log.info("Submit operation {} after delay", this.entry);
                                if(!callback.invoke(entry.getOperation())) {
                                    if(this.entry.isRepeat()) {
                                        log.info("Resubmit operation {} after expiration", this.entry);
                                        // Insert in cache with new timestamp for expiry
                                        final DelayedEntry<Operation> resubmit = new DelayedEntry<>(entry.getOperation(), System.currentTimeMillis(), this.entry.getDelay(), true);
                                        // Replace last entry for this file
                                        reference.entry = resubmit;
                                        memory.put(file, resubmit);
                                    }
                                    else {
                                        // Dropping the reference, count included, makes later
                                        // tasks for this key skip it as removed.
                                        references.remove(file);
                                    }
                                }
                                else {
                                    references.remove(file);
                                }
                            }
                            else {
                                // Put entry back in LRU cache until the delay has elapsed
                                memory.put(file, entry);
                            }
                            break;
                        case stopped:
                            break;
                    }
                }
                finally {
                    lock.unlock();
                }
            }
            finally {
                // Decremented in finally so pending stays accurate even when the callback throws.
                pending.decrementAndGet();
            }
            return null;
        }
    }
}
