/*
 * Lets a queue consumer block until a producer signals a change, instead of polling. await first
 * checks an abort callback, then waits on a condition in one-second slices. After each timeout it
 * asks a recheck callback whether to keep waiting, and it repeats only while the abort callback
 * still allows it. awake signals every waiter under the same lock.
 */
package ch.iterate.mountainduck.sync.queue;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Await using a lock instead of polling.
 */
public class LockingQueueNotifier implements QueueNotifier {
    private static final Logger log = LogManager.getLogger(LockingQueueNotifier.class.getName());

    private final AwaitLockConditionAbortCallback await;

    private final AwaitLockConditionContinueCallback recheck;

    /**
     * A Condition object is used for thread-coordination when particular criterial needs to hold true.
     */
    private final ReentrantLock lock = new ReentrantLock();

    private final Condition lockCondition = lock.newCondition();

    public LockingQueueNotifier(AwaitLockConditionAbortCallback await) {
        // The default recheck returns false, so without a signal await returns true after about
        // one second.
        this(await, () -> false);
    }

    public LockingQueueNotifier(final AwaitLockConditionAbortCallback await,
                                final AwaitLockConditionContinueCallback recheck) {
        this.await = await;
        this.recheck = recheck;
    }

    /**
     * Wait for queue
     *
     * @return Stop waiting but continue. False abort.
     */
    @Override
    public boolean await() {
        // Returns false at once, without waiting, when the abort callback already says stop.
        if(!await.await()) {
            log.warn("Skip waiting for new entry in queue");
            return false;
        }
        lock.lock();
        try {
            do {
                log.trace("Waiting for new entry in queue");
                // A signal sent while no thread waits is not stored, so the timed wait plus the
                // recheck lets a waiter notice an entry it missed.
                if(lockCondition.await(1L, TimeUnit.SECONDS)) {
                    log.debug("Proceed");
                    return true;
                }
                // Additional condition that is checked periodically
                if(!recheck.await()) {
                    // Returning true here tells the caller to read the queue again even though no
                    // signal arrived.
                    log.debug("Abort waiting for lock condition but continue reading from queue");
                    return true;
                }
            }
            while(await.await());
            log.debug("Abort waiting for lock condition and no longer read from queue");
            return false;
        }
        catch(InterruptedException e) {
            // Restores the interrupt flag so code further up the call stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
            log.error("Interrupted wait");
            return false;
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Wake queue polling blocking
     */
    @Override
    public void awake() {
        lock.lock();
        try {
            log.debug("Signal all locks");
            // Uses signalAll rather than signal so every thread blocked in await wakes and
            // re-checks the queue; the lock must be held to signal the condition.
            lockCondition.signalAll();
        }
        finally {
            lock.unlock();
        }
    }

    public interface AwaitLockConditionContinueCallback {
        /**
         * @return True to continue waiting
         */
        boolean await();
    }

    public interface AwaitLockConditionAbortCallback {
        /**
         * @return True to continue reading from queue
         */
        boolean await();
    }
}
