package ch.iterate.mountainduck.sync.conflict;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.synchronization.Comparison;

/**
 * Decides what to do with a file whose cached attributes may differ from the attributes now
 * reported by the server.
 */
public interface ConflictResolutionStrategy {

    /**
     * Apply resolution for conflicts between cached and remote file
     *
     * @param type   The comparison type
     * @param file   File cached
     * @param remote File attributes on server
     * @return a verdict on what to do with this file
     */
    Comparison resolve(AbstractPath.Type type, Path file, PathAttributes remote);
}
