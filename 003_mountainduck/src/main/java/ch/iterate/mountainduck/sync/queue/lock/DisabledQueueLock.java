/*
 * Grants every acquire at once and ignores release and clear, so callers proceed without any path
 * locking.
 */
package ch.iterate.mountainduck.sync.queue.lock;

import ch.cyberduck.core.Path;

/**
 * Lock always granted
 */
public class DisabledQueueLock implements QueueLock<Boolean> {
    @Override
    public Boolean acquire(final Path file) {
        return true;
    }

    @Override
    public void release(final Path file) {
    }

    @Override
    public void clear() {
    }
}
