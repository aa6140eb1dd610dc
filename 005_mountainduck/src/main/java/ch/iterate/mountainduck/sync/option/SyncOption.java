package ch.iterate.mountainduck.sync.option;

import ch.cyberduck.core.Path;

/**
 * Decides which absolute paths fall within the scope of a sync operation.
 */
public interface SyncOption {

    /**
     * Scope of operation
     *
     * @param file Absolute path
     * @return True to include in operation
     */
    boolean include(Path file);

}
