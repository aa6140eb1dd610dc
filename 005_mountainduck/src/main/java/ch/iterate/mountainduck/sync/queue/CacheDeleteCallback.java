package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;

/**
 * Called when a file is no longer in the remote directory listing; an implementation may decline
 * and return false to keep the cached copy.
 */
public interface CacheDeleteCallback {
    /**
     * Delete a file from the cache.
     *
     * @param local File in cache
     * @param file  File deleted in remote directory listing
     * @return True if file deleted in cache immediately
     * @throws BackgroundException Failure reading current metadata
     */
    default boolean delete(final Local local, final Path file) throws BackgroundException {
        // Uses the current time as the version, so the remote deletion is taken as newer than any
        // metadata timestamp recorded before this call.
        return this.delete(System.currentTimeMillis(), local, file);
    }

    /**
     * Delete a file from the cache.
     *
     * @param timestamp Timestamp of request indicating file version
     * @param local     File in cache
     * @param file      File deleted in remote directory listing
     * @return True if file deleted in cache immediately
     * @throws BackgroundException Failure reading current metadata
     */
    boolean delete(long timestamp, Local local, Path file) throws BackgroundException;
}
