/*
 * Hands out reentrant locks per file so that related files share one lock and are worked on one at
 * a time: a file whose reserved neighbour is a parent, child or sibling gets that neighbour's
 * lock. The map of reserved files is guarded by sync, which is held only while the map is read or
 * written and not while waiting on a file lock. Release must run on the thread that acquired,
 * since it unlocks the ReentrantLock directly.
 */
package ch.iterate.mountainduck.sync.queue.lock;

import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.FilesystemCacheReference;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * File based locks
 */
public class BlockingQueueLock implements QueueLock<ReentrantLock> {

    private static final Logger log = Logger.getLogger(BlockingQueueLock.class.getName());

    /**
     * Guards reserved only, and is a separate lock from the per-file locks handed out.
     */
    private final Lock sync = new ReentrantLock();

    /**
     * Reserved files and their locks
     */
    private final Map<FilesystemCacheReference, ReentrantLock> reserved
            = new HashMap<FilesystemCacheReference, ReentrantLock>();

    @Override
    public ReentrantLock acquire(Path file) {
        ReentrantLock lock = null;
        sync.lock();
        try {
            // Lookup if file is already reserved
            if(reserved.containsKey(new FilesystemCacheReference(file))) {
                lock = reserved.get(new FilesystemCacheReference(file));
            }
            // Share the lock of a reserved parent, child or sibling
            for(Map.Entry<FilesystemCacheReference, ReentrantLock> entry : reserved.entrySet()) {
                final FilesystemCacheReference f = entry.getKey();
                final ReentrantLock l = entry.getValue();
                if(f.getFile().isChild(file)) {
                    lock = l;
                    break;
                }
                if(file.isChild(f.getFile())) {
                    lock = l;
                    break;
                }
                if(file.getParent().equals(f.getFile().getParent())) {
                    lock = l;
                    break;
                }
            }
            if(null == lock) {
                if(log.isDebugEnabled()) {
                    log.debug(String.format("New lock for file %s", file));
                }
                lock = new ReentrantLock();
            }
        }
        finally {
            sync.unlock();
        }
        // Called after sync is released, so a thread blocked on a file lock does not stop other
        // threads from releasing theirs.
        return this.lock(file, lock);
    }

    protected ReentrantLock lock(Path file, ReentrantLock lock) {
        lock.lock();
        if(log.isInfoEnabled()) {
            log.info(String.format("Acquired lock for %s", file));
        }
        sync.lock();
        try {
            // Reserve entry
            reserved.put(new FilesystemCacheReference(file), lock);
        }
        finally {
            sync.unlock();
        }
        return lock;
    }

    @Override
    public void release(Path file) {
        sync.lock();
        try {
            // Find entry
            final ReentrantLock lock = reserved.get(new FilesystemCacheReference(file));
            if(null == lock) {
                log.warn(String.format("Missing lock for file %s", file));
                return;
            }
            lock.unlock();
            // The entry is kept while this thread still holds the lock reentrantly: two acquires
            // on one thread give a hold count of 2, the first release leaves the file reserved and
            // the second removes it.
            if(!lock.isHeldByCurrentThread()) {
                reserved.remove(new FilesystemCacheReference(file));
            }
            if(log.isInfoEnabled()) {
                log.info(String.format("Released lock for %s", file));
            }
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
            // Only forgets the reservations; locks already held stay locked.
            reserved.clear();
        }
        finally {
            sync.unlock();
        }
    }
}
