/*
 * Submits a read by calling SyncOperations.read directly for the given local file and remote path
 * and returns true once it finishes. Any BackgroundException from the read propagates to the
 * caller.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.iterate.mountainduck.sync.SyncOperations;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class DefaultQueueReadSubmitter implements QueueReadSubmitter {
    private static final Logger log = LogManager.getLogger(DefaultQueueReadSubmitter.class.getName());

    private final SyncOperations sync;

    public DefaultQueueReadSubmitter(final SyncOperations sync) {
        this.sync = sync;
    }

    @Override
    public boolean read(final Local file, final Path remote) throws BackgroundException {
        log.debug("Update file {} in cache with latest version from remote", file);
        sync.read(file, remote);
        return true;
    }
}
