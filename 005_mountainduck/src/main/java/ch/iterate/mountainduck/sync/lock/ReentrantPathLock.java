/*
 * Grants per-path locks without blocking, with reservations kept in a map from path reference to a
 * ReentrantReadWriteLock, its option and a reference count. Under the sync lock, acquire fails if
 * an overlapping reservation of branch scope is held by another thread (or, for a branch request,
 * any overlapping reservation). It then reuses or creates a read-write lock and try-locks its read
 * lock for shared access or its write lock otherwise. Finally it records the reservation or
 * increments its count. release unlocks and decrements, and drops the entry when the count reaches
 * zero. blocking() gives a wrapper for callers that must wait.
 */
package ch.iterate.mountainduck.sync.lock;

import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.FilesystemCacheReference;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReentrantPathLock implements PathLock<Boolean> {
    private static final Logger log = LogManager.getLogger(ReentrantPathLock.class.getName());

    private final Lock sync = new ReentrantLock();

    /**
     * All changes happen under sync. getReserved reads the map without it.
     */
    private final Map<FilesystemCacheReference, LockWithOption> reserved = new ConcurrentHashMap<>();

    private final BlockingPathLock blocking;

    public ReentrantPathLock() {
        // The blocking wrapper is built once around this instance, so every blocking() call
        // returns the same object.
        this.blocking = new BlockingPathLock(this);
    }

    /**
     * Attempt to lock the file or any of its parents for exclusive access. Locking family means locking the folder, its
     * subfolders, their subfolders etc. This is used for operations on folders that hold or access an unknown number of
     * subfiles.
     *
     * @return True if the lock was acquired.
     */
    @Override
    public Boolean acquire(final Path file, final Option option) {
        log.trace("Await sync to acquire lock for file {} with option {}", file, option);
        sync.lock();
        try {
            LockWithOption reservation = null;
            final FilesystemCacheReference reference = PathLock.Option.branch == option
                    ? new LockPathBranchPredicate(file) : new LockPathSinglePredicate(file);

            final LockPathBranchPredicate branch = new LockPathBranchPredicate(file);
            // Checks entries that overlap the file, meaning the file itself, its parents or its
            // children. Every entry counts for a branch request; otherwise only branch
            // reservations count. Example: thread A holds branch on /a, and thread B asks single
            // on /a/b. Parent /a matches, its write tryLock fails, and B gets false.
            for(Map.Entry<FilesystemCacheReference, LockWithOption> entry : reserved.entrySet().stream()
                    .filter(entry -> PathLock.Option.branch == option || PathLock.Option.branch == entry.getValue().option)
                    .filter(entry -> branch.test(entry.getKey().getFile())
                    ).collect(Collectors.toSet())) {
                log.debug("Branch for {} already locked with {}", file, entry.getValue());
                final ReentrantReadWriteLock lock = entry.getValue().impl;
                // We cannot upgrade from shared to exclusive
                if(!lock.writeLock().tryLock()) {
                    if(lock.getReadHoldCount() > 0) {
                        throw new IllegalStateException(String.format("Upgrade from shared lock not supported for %s", file));
                    }
                    log.debug("Failure acquiring lock {} for file {}", lock, file);
                    return false;
                }
                // The write lock was taken only as a probe and is released at once.
                lock.writeLock().unlock();
            }
            // No file or parent is locked. Try to lock the current file
            reservation = reserved.get(new FilesystemCacheReference(file));
            final ReentrantReadWriteLock impl;
            if(null != reservation) {
                impl = reservation.impl;
                log.debug("Existing lock {} reserved for file {} found", impl, file);
            }
            else {
                // With no reservation for this exact path, a reserved key that matches this
                // request's predicate lends its read-write lock. The new entry shares that lock
                // but gets its own count. The map's order decides which match is found first.
                final Optional<FilesystemCacheReference> optionQuery = reserved.keySet().stream().filter(key -> reference.test(key.getFile())).findFirst();
                if(optionQuery.isPresent()) {
                    impl = reserved.get(optionQuery.get()).impl;
                    log.debug("Existing lock {} for file {} found", impl, file);
                }
                else {
                    log.debug("New lock for file {}", file);
                    impl = new ReentrantReadWriteLock();
                }
            }
            if(PathLock.Option.shared == option) {
                if(!impl.readLock().tryLock()) {
                    log.debug("Failure acquiring shared lock {} for file {}", impl, file);
                    return false;
                }
            }
            else {
                // We cannot upgrade from shared to exclusive
                if(impl.getReadHoldCount() > 0 && !impl.isWriteLockedByCurrentThread()) {
                    throw new IllegalStateException(String.format("Upgrade from shared lock not supported for %s", file));
                }
                if(!impl.writeLock().tryLock()) {
                    log.debug("Failure acquiring lock {} for file {}", impl, file);
                    return false;
                }
            }
            final LockWithOption lock;
            if(null != reservation) {
                lock = reservation;
                log.debug("Increment existing lock {} for {}", lock, file);
                // The count is raised for each successful acquire of this path, so each acquire
                // needs its own release.
                lock.counter.incrementAndGet();
                // Widen reservation option
                if(PathLock.Option.branch == option) {
                    if(PathLock.Option.branch != lock.option) {
                        log.debug("Widen reservation {} to option {} for {}", lock, option, file);
                        lock.option = option;
                    }
                }
            }
            else {
                // Add lock to reserved
                lock = new LockWithOption(impl, option);
                reserved.put(new FilesystemCacheReference(file), lock);
            }
            log.info("Acquired lock {} for {} with option {}", lock, file, option);
            return true;
        }
        finally {
            sync.unlock();
        }
    }

    /**
     * Release reservation for path
     *
     * @return True if the last reference to the lock reservation was released.
     */
    @Override
    public boolean release(final Path file) {
        log.trace("Await sync to release lock for file {}", file);
        sync.lock();
        try {
            final LockWithOption lock = reserved.get(new FilesystemCacheReference(file));
            if(null == lock) {
                log.error("Missing lock for file {}", file);
                return false;
            }
            // A thread holding neither a read nor the write lock gets false, and the count is left
            // unchanged.
            if(0 == lock.impl.getReadHoldCount() && !lock.impl.isWriteLockedByCurrentThread()) {
                log.warn("Lock {} not held by current thread", lock);
                return false;
            }
            final int remaining = lock.counter.decrementAndGet();
            // A thread holding a read lock gives that up first, even when it also holds the write
            // lock.
            if(lock.impl.getReadHoldCount() > 0) {
                lock.impl.readLock().unlock();
            }
            else {
                lock.impl.writeLock().unlock();
            }
            // Example: a path acquired twice returns false on the first release (count 1) and true
            // on the second, when the entry is removed.
            if(0 == remaining) {
                // No more counter for lock reference
                if(null == reserved.remove(new FilesystemCacheReference(file))) {
                    log.error("Failure releasing {} from reserved locks", file);
                }
                log.debug("Released lock {} for {}", lock, file);
                return true;
            }
            log.debug("Keep lock {} with remaining counter for {}", lock, file);
            return false;
        }
        finally {
            sync.unlock();
        }
    }

    @Override
    public void clear() {
        sync.lock();
        try {
            log.debug("Clear reserved locks");
            // Drops every reservation without unlocking the read-write locks. A later release for
            // these paths finds no entry and returns false.
            reserved.clear();
        }
        finally {
            sync.unlock();
        }
    }

    protected LockWithOption getReserved(final Path file) {
        return reserved.get(new FilesystemCacheReference(file));
    }

    @Override
    public PathLock<Boolean> blocking() {
        return blocking;
    }

    public enum Type {
        simple,
        withparent,
    }

    /**
     * Matches a reservation key to the file itself, its parents and its children, and is used both
     * for the overlap check and as the key of branch requests.
     */
    public static final class LockPathBranchPredicate extends FilesystemCacheReference {
        private final Path file;

        public LockPathBranchPredicate(final Path file) {
            super(file);
            this.file = file;
        }

        @Override
        public boolean test(final Path f) {
            // Matches the file itself, any of its parents and any of its children
            if(f.isChild(file)) {
                return true;
            }
            if(file.isChild(f)) {
                return true;
            }
            return super.test(f);
        }
    }

    public static final class LockPathSinglePredicate extends FilesystemCacheReference {
        public LockPathSinglePredicate(final Path file) {
            super(file);
        }
    }

    /**
     * The count starts at 1 for the acquire that creates the reservation. The option stays mutable
     * so it can be widened to branch.
     */
    protected static final class LockWithOption {
        public final ReentrantReadWriteLock impl;
        public PathLock.Option option;
        public final AtomicInteger counter = new AtomicInteger(1);

        public LockWithOption(final ReentrantReadWriteLock impl, final Option option) {
            this.impl = impl;
            this.option = option;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("LockWithOption{");
            sb.append("impl=").append(impl);
            sb.append(", option=").append(option);
            sb.append(", counter=").append(counter);
            sb.append('}');
            return sb.toString();
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ReentrantPathLock{");
        sb.append("reserved=").append(reserved);
        sb.append('}');
        return sb.toString();
    }
}
