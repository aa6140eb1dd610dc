package ch.iterate.mountainduck.sync.lock;

import ch.cyberduck.core.Path;

/**
 * Reentrant lock on paths, where a lock on a folder can exclude work on its descendants.
 */
public interface PathLock<L> {
    enum Option {
        /**
         * Require lock for this file only.
         */
        single,
        /**
         * Require lock for this folder and its contents. No acquiring a lock will be successful until released.
         */
        branch,
        /**
         * Allow to share this lock for non-modifying access
         */
        shared
    }

    /**
     * Attempt to lock the file or any of its parents for exclusive access.
     *
     * @return False if file or parent is already locked and <code>true</code> otherwise. No acquiring a lock will be
     * successful until released.
     */
    L acquire(Path file, Option option);

    /**
     * Release lock for child
     *
     * @return true if last reference to lock key was released
     */
    boolean release(Path child);

    void clear();

    /**
     * Returns a view of this lock whose acquire waits instead of failing.
     */
    PathLock<L> blocking();
}
