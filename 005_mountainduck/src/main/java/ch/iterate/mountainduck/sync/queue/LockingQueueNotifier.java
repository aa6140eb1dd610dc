/*
 * Lets a queue consumer block until a producer signals a new entry, and lets a stop callback end
 * that wait. awake sets a pending flag and signals all waiters under a shared lock, and await
 * consumes that flag, so a signal sent before anyone waits is not lost. Waiting runs in one-second
 * slices, so a stop request is noticed within about a second.
 */
package ch.iterate.mountainduck.sync.queue;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class LockingQueueNotifier implements QueueNotifier {
    private static final Logger log = Logger.getLogger(LockingQueueNotifier.class.getName());

    private final QueueAbortCallback stopped;

    public LockingQueueNotifier(final QueueAbortCallback stopped) {
        this.stopped = stopped;
    }

    private final ReentrantLock lock = new ReentrantLock();

    private final Condition lockCondition = lock.newCondition();

    /**
     * Guarded by lock and cleared by whichever await consumes it, so several awake calls before
     * one await count once.
     */
    private boolean pending;

    @Override
    public boolean await() {
        if(stopped.isStopped()) {
            log.warn("Skip waiting for new entry in queue");
            return false;
        }
        lock.lock();
        try {
            do {
                if(pending) {
                    pending = false;
                    return true;
                }
                if(log.isTraceEnabled()) {
                    log.trace("Waiting for new entry in queue");
                }
                // A timed-out wait yields false here and loops back to check the stop callback
                // again.
                if(lockCondition.await(1, TimeUnit.SECONDS)) {
                    pending = false;
                    if(log.isDebugEnabled()) {
                        log.debug("Proceed");
                    }
                    return true;
                }
            }
            while(!stopped.isStopped());
            if(log.isDebugEnabled()) {
                log.debug("Abort");
            }
            return false;
        }
        catch(InterruptedException e) {
            // An interrupted wait returns false, the same as an abort.
            log.error("Interrupted wait");
            return false;
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public void awake() {
        lock.lock();
        try {
            if(log.isDebugEnabled()) {
                log.debug("Signal all locks");
            }
            pending = true;
            lockCondition.signalAll();
        }
        finally {
            lock.unlock();
        }
    }
}
