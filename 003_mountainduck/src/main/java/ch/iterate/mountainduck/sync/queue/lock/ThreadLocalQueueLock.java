/*
 * Refuses, without blocking, a path whose exact, parent, child or sibling path was reserved by
 * another thread, using a ThreadLocal<Boolean> that reads true only on the thread that created it.
 * Related paths reserved by that thread share its ThreadLocal entry, and all methods synchronize
 * on the instance.
 */
package ch.iterate.mountainduck.sync.queue.lock;

import ch.cyberduck.core.Path;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Deny lock already acquired by parent or child path
 */
public class ThreadLocalQueueLock implements QueueLock<Boolean> {
    private static final Logger log = Logger.getLogger(ThreadLocalQueueLock.class.getName());

    private final Map<Path, ThreadLocal<Boolean>> reserved = new HashMap<>();

    @Override
    public synchronized Boolean acquire(final Path file) {
        if(reserved.containsKey(file)) {
            return this.lock(file, reserved.get(file));
        }
        // Test if a parent or child is already indexed in set of locks
        for(Map.Entry<Path, ThreadLocal<Boolean>> entry : reserved.entrySet()) {
            final Path f = entry.getKey();
            final ThreadLocal<Boolean> lock = entry.getValue();
            if(f.isChild(file)) {
                return this.lock(file, lock);
            }
            if(file.isChild(f)) {
                return this.lock(file, lock);
            }
            if(file.getParent().equals(f.getParent())) {
                return this.lock(file, lock);
            }
        }
        // No lock exists. Claim lock
        final ThreadLocal<Boolean> lock = ThreadLocal.withInitial(() -> false);
        lock.set(true);
        return this.lock(file, lock);
    }

    /**
     * Add to active synchronizations
     */
    protected boolean lock(final Path file, final ThreadLocal<Boolean> lock) {
        // Example: thread A reserves /a/b; thread B asking for /a/c matches the shared parent /a,
        // reads false from A's ThreadLocal and is denied.
        if(!lock.get()) {
            if(log.isDebugEnabled()) {
                log.debug(String.format("Deny lock for %s already acquired", file));
            }
            return false;
        }
        reserved.put(file, lock);
        if(log.isInfoEnabled()) {
            log.info(String.format("Acquired lock for %s", file));
        }
        return true;
    }

    @Override
    public synchronized void release(final Path file) {
        // Removes only this exact path; related entries sharing the same ThreadLocal still deny
        // other threads.
        reserved.remove(file);
    }

    @Override
    public synchronized void clear() {
        reserved.clear();
    }
}
