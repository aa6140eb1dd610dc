package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Path;

/**
 * Customize lock name for file
 */
public interface LockQueueCallback {

    /**
     * Provide additional key to distinguish file in queue lock service
     *
     * @param file File
     * @return Additional key
     */
    String getLock(Path file);
}
