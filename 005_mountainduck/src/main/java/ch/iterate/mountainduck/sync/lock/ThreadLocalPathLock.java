/*
 * Reserves paths for the thread that acquired them, in a map guarded by this object's monitor. A
 * ThreadLocal set to true only on the acquiring thread marks the owner, so re-acquiring on that
 * thread succeeds and other threads are denied.
 */
package ch.iterate.mountainduck.sync.lock;

import ch.cyberduck.core.Path;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadLocalPathLock implements PathLock<Boolean> {
    private static final Logger log = LogManager.getLogger(ThreadLocalPathLock.class.getName());

    private final Map<Path, ThreadLocal<Boolean>> reserved;

    public ThreadLocalPathLock() {
        this.reserved = new HashMap<>();
    }

    @Override
    public synchronized Boolean acquire(final Path file, final Option option) {
        if(reserved.containsKey(file)) {
            return lock(file, reserved.get(file));
        }
        for(Map.Entry<Path, ThreadLocal<Boolean>> entry : reserved.entrySet()) {
            final Path f = entry.getKey();
            final ThreadLocal<Boolean> lock = entry.getValue();
            if(file.equals(f)) {
                return lock(file, lock);
            }
            // With branch, a parent or child of a reserved path reuses that reservation's owner,
            // so only its thread may lock related paths.
            if(option == Option.branch) {
                if(f.isChild(file)) {
                    // Child already in lock
                    return lock(file, lock);
                }
                if(file.isChild(f)) {
                    // Parent already in lock
                    return lock(file, lock);
                }
            }
        }
        // Initial value is false on all threads and is set to true only on this one.
        final ThreadLocal<Boolean> lock = ThreadLocal.withInitial(() -> false);
        lock.set(true);
        return lock(file, lock);
    }

    /**
     * Writes reserved without its own synchronization, so callers must hold the monitor, as
     * acquire does.
     */
    protected boolean lock(final Path file, final ThreadLocal<Boolean> lock) {
        if(!lock.get()) {
            log.debug("Deny lock for {} already acquired", file);
            return false;
        }
        reserved.put(file, lock);
        log.info("Acquired lock for {}", file);
        return true;
    }

    @Override
    public synchronized boolean release(final Path file) {
        // Removes the entry whatever thread calls; returns false if the path was not reserved.
        return reserved.remove(file) != null;
    }

    @Override
    public synchronized void clear() {
        reserved.clear();
    }

    @Override
    public PathLock<Boolean> blocking() {
        return new BlockingPathLock(this);
    }
}
