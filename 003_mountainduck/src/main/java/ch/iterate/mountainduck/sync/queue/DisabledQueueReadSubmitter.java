package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;

/**
 * Stub implementation that does not submit any operations
 */
public class DisabledQueueReadSubmitter implements QueueReadSubmitter {

    @Override
    public boolean read(final Local local, final Path file) throws BackgroundException {
        return false;
    }
}
