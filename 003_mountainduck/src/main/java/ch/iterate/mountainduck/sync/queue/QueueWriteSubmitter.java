/*
 * Counterpart of QueueReadSubmitter for writes, taking the same local and remote pair.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;

public interface QueueWriteSubmitter {
    boolean write(Local local, Path file) throws BackgroundException;
}
