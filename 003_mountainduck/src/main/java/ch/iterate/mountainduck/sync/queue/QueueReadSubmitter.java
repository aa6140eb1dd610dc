/*
 * Takes a local file and remote path to submit a read; MountStatusQueueReadSubmitter decorates it.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;

public interface QueueReadSubmitter {
    boolean read(Local local, Path file) throws BackgroundException;
}
