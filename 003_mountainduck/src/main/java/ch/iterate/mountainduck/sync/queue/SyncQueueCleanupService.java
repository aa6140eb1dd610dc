package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.exception.BackgroundException;

/**
 * Remove temporary storage for a connection
 */
public interface SyncQueueCleanupService {
    /**
     * Deletes the temporary storage kept for the given bookmark.
     */
    void cleanup(Host bookmark) throws BackgroundException;
}
