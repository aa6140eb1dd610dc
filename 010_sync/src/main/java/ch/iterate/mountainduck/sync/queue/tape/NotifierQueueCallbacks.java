/*
 * Tracks how many queued operations are in progress in a shared counter and wakes a notifier when
 * one completes. Skipped and acquired operations add one and completed ones subtract one, so two
 * acquisitions and one completion leave the counter at 1. All other callbacks go to the disabled
 * delegate.
 */
package ch.iterate.mountainduck.sync.queue.tape;

import ch.iterate.mountainduck.sync.queue.ProxyQueueCallbacks;
import ch.iterate.mountainduck.sync.queue.QueueCallbacks;
import ch.iterate.mountainduck.sync.queue.QueueNotifier;
import ch.iterate.mountainduck.sync.queue.SerializableOperation;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NotifierQueueCallbacks extends ProxyQueueCallbacks {
    private static final Logger log = LogManager.getLogger(NotifierQueueCallbacks.class.getName());

    /**
     * Number of pending entries in operation queue
     */
    private final AtomicLong pending;

    private final QueueNotifier notifier;

    public NotifierQueueCallbacks(final AtomicLong pending, final QueueNotifier notifier) {
        super(QueueCallbacks.DISABLED);
        this.pending = pending;
        this.notifier = notifier;
    }

    @Override
    public void operationSkipped(final SerializableOperation operation) {
        log.debug("Operation skipped {}", operation);
        pending.incrementAndGet();
    }

    @Override
    public void operationAcquired(final SerializableOperation operation) {
        log.debug("Operation acquired {}", operation);
        pending.incrementAndGet();
    }

    @Override
    public void operationCompleted(final SerializableOperation operation) {
        log.debug("Operation completed {}", operation);
        pending.decrementAndGet();
        // Waking after the decrement lets a thread waiting on the notifier see the new count.
        notifier.awake();
    }
}
