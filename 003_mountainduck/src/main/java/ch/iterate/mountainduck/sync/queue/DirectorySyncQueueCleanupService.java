/*
 * Moves a bookmark's sync queue directory to the trash when it exists, discarding the queued
 * operations stored there.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.local.LocalTrashFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Cleanup sync queue directory of operations
 */
public class DirectorySyncQueueCleanupService implements SyncQueueCleanupService {
    private static final Logger log = LogManager.getLogger(DirectorySyncQueueCleanupService.class.getName());

    @Override
    public void cleanup(final Host bookmark) {
        final Local directory = SyncQueue.directory(bookmark);
        if(directory.exists()) {
            log.warn("Delete sync {} for bookmark {}", directory, bookmark);
            try {
                // An access denied failure is logged and ignored, leaving the directory in place;
                // a missing directory means nothing is done.
                LocalTrashFactory.get().trash(directory);
            }
            catch(AccessDeniedException e) {
                log.warn("Ignore failure trashing sync directory {}", directory);
            }
        }
    }
}
