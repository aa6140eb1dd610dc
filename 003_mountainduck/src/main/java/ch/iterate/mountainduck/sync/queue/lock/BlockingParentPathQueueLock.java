/*
 * Serializes synchronization of related paths, where two paths are related when either is a child
 * of the other or both share a parent. Related paths share one ReentrantLock, so acquire waits on
 * a condition while another thread holds it, yet the holding thread gets it again by reentrancy.
 * All three methods run under the single sync lock, whose condition carries wakeups from release
 * and clear, and each successful acquire needs a matching release on the same thread.
 */
package ch.iterate.mountainduck.sync.queue.lock;

import ch.cyberduck.core.CacheReference;
import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.FilesystemCacheReference;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Maintain queue of paths being synchronized and block child and parent paths
 */
public class BlockingParentPathQueueLock implements QueueLock<Boolean> {
    private static final Logger log = Logger.getLogger(BlockingParentPathQueueLock.class.getName());

    private final Lock sync = new ReentrantLock();
    private final Condition condition = sync.newCondition();
    /**
     * Maps each acquired path to the lock it took; several related paths can map to the same
     * ReentrantLock instance, each adding one hold to it.
     */
    private final Map<FilesystemCacheReference, ReentrantLock> reserved = new ConcurrentHashMap<>();

    private static final class LockPathPredicate implements CacheReference<Path> {
        private final Path file;

        public LockPathPredicate(final Path file) {
            this.file = file;
        }

        @Override
        public boolean test(final Path f) {
            if(f.isChild(file)) {
                return true;
            }
            if(file.isChild(f)) {
                return true;
            }
            // Siblings conflict too: /a/b and /a/c both have parent /a, so reserving one makes
            // acquire wait for the other.
            if(file.getParent().equals(f.getParent())) {
                return true;
            }
            return false;
        }
    }

    @Override
    public Boolean acquire(final Path file) {
        sync.lock();
        try {
            Optional<FilesystemCacheReference> key = reserved.keySet().stream().filter(reference -> new LockPathPredicate(reference.getFile()).test(file)).findFirst();
            ReentrantLock lock;
            if(key.isPresent()) {
                lock = reserved.get(key.get());
            }
            else {
                if(log.isDebugEnabled()) {
                    log.debug(String.format("New lock for file %s", file));
                }
                lock = new ReentrantLock();
            }
            do {
                // Succeeds at once if no thread holds the lock or the current thread already does,
                // raising the hold count by one.
                if(lock.tryLock()) {
                    // Add to active synchronizations
                    if(null != reserved.put(new FilesystemCacheReference(file), lock)) {
                        // A reservation for this exact path already existed, so the hold just
                        // taken is given back and the caller gets false, with the path still
                        // mapped.
                        log.error(String.format("Unexpected existing lock for %s", file));
                        lock.unlock();
                        return false;
                    }
                    if(log.isInfoEnabled()) {
                        log.info(String.format("Acquired lock for %s", file));
                    }
                    return true;
                }
                else {
                    condition.await();
                }
            }
            while(!reserved.keySet().stream().anyMatch(reference -> new LockPathPredicate(reference.getFile()).test(file)) && reserved.containsValue(lock));
            // Recursion re-enters sync, which is reentrant, and looks up the related reservation
            // again, which may hand back a different or new lock.
            return this.acquire(file);
        }
        catch(InterruptedException e) {
            log.error("Interrupted waiting for lock", e);
            return false;
        }
        finally {
            sync.unlock();
        }
    }

    @Override
    public void release(final Path file) {
        sync.lock();
        try {
            ReentrantLock lock = reserved.get(new FilesystemCacheReference(file));
            if(null == lock) {
                log.error(String.format("Missing lock for file %s", file));
                return;
            }
            // Only the owning thread may release; a call from another thread leaves the
            // reservation and the hold intact.
            if(!lock.isHeldByCurrentThread()) {
                log.warn(String.format("Lock %s not held by current thread", lock));
                return;
            }
            if(null == reserved.remove(new FilesystemCacheReference(file))) {
                log.error(String.format("Failure releasing %s from reserved locks", file));
            }
            if(log.isInfoEnabled()) {
                log.info(String.format("Released lock for %s", file));
            }
            // Drops one hold; related paths sharing this lock on the same thread keep it locked
            // until each is released.
            lock.unlock();
            condition.signalAll();
        }
        finally {
            sync.unlock();
        }
    }

    @Override
    public void clear() {
        sync.lock();
        try {
            if(log.isDebugEnabled()) {
                log.debug("Clear reserved locks");
            }
            // Drops reservations without unlocking held locks; waiters are woken to retry.
            reserved.clear();
            condition.signalAll();
        }
        finally {
            sync.unlock();
        }
    }
}
