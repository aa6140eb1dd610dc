package ch.iterate.mountainduck.sync.queue.lock;

import ch.cyberduck.core.Path;

/**
 * Lock before appending to queue
 */
public interface QueueLock<L> {

    /**
     * Obtain lock for path
     *
     * @param file Path
     * @return false if already locked. True for success
     */
    L acquire(final Path file);

    /**
     * Release locks for path
     *
     * @param file Path
     */
    void release(final Path file);

    /**
     * Unlock all paths
     */
    void clear();
}
