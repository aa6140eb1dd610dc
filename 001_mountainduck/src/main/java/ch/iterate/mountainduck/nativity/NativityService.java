/*
 * Declares how a Filesystem is connected to and disconnected from native integration; connect
 * reports one of two States, and both calls may throw LocalAccessDeniedException.
 */
package ch.iterate.mountainduck.nativity;

import ch.cyberduck.core.exception.LocalAccessDeniedException;
import ch.iterate.mountainduck.fs.Filesystem;

public interface NativityService {
    public enum State {
        connected,
        disconnected
    }

    State connect(Filesystem filesystem) throws LocalAccessDeniedException;

    void disconnect(Filesystem system) throws LocalAccessDeniedException;
}
