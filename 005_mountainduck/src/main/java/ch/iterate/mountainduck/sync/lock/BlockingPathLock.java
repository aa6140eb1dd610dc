/*
 * Makes a non-blocking PathLock wait for its grant. acquire keeps retrying the delegate under a
 * fair lock, waiting on a condition between attempts. release lets the delegate release and then
 * wakes all waiters so they try again. Each waiter also retries after one second even without a
 * signal.
 */
package ch.iterate.mountainduck.sync.lock;

import ch.cyberduck.core.Path;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BlockingPathLock implements PathLock<Boolean> {
    private static final Logger log = LogManager.getLogger(BlockingPathLock.class.getName());

    /**
     * The lock is fair, so after a signal the woken threads retake sync in the order they arrived.
     */
    private final Lock sync = new ReentrantLock(true);
    private final Condition condition = sync.newCondition();

    private final PathLock<Boolean> delegate;

    public BlockingPathLock(final PathLock<Boolean> delegate) {
        this.delegate = delegate;
    }

    @Override
    public Boolean acquire(final Path file, final Option option) {
        sync.lock();
        try {
            log.trace("Acquire lock for {} with option {}", file, option);
            // Retry until the delegate grants the lock
            while(!delegate.acquire(file, option)) {
                log.warn("Await lock for {} with option {} from {}", file, option, delegate);
                // await gives up sync while waiting, which lets release enter and signal. The
                // one-second timeout also catches grants freed without a signal, for example a
                // release made directly on the delegate or clear.
                condition.await(1L, TimeUnit.SECONDS);
            }
            return true;
        }
        catch(InterruptedException e) {
            Thread.currentThread().interrupt();
            log.error("Interrupted waiting for lock", e);
            // An interrupt restores the thread's flag and reports the lock as not acquired.
            return false;
        }
        finally {
            sync.unlock();
        }
    }

    @Override
    public boolean release(final Path file) {
        sync.lock();
        try {
            log.debug("Release lock for {}", file);
            try {
                // Unlock key
                return delegate.release(file);
            }
            finally {
                // Signal any waiting thread
                condition.signalAll();
            }
        }
        finally {
            sync.unlock();
        }
    }

    @Override
    public void clear() {
        // Runs without sync and wakes no waiters; they only retry after their one-second timeout.
        delegate.clear();
    }

    @Override
    public PathLock<Boolean> blocking() {
        return this;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("BlockingPathLock{");
        sb.append("sync=").append(sync);
        sb.append('}');
        return sb.toString();
    }
}
