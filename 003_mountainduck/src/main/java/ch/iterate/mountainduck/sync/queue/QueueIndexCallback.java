package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;

/**
 * Decides per local and remote file pair whether indexing proceeds, returning the outcome as a
 * boolean.
 */
public interface QueueIndexCallback {
    /**
     * @param local       The local file
     * @param remote      The remote file
     */
    boolean index(Local local, Path remote);
}
