/*
 * A SyncOption that excludes every path, because include returns false for any file.
 */
package ch.iterate.mountainduck.sync.option;

import ch.cyberduck.core.Path;

public class DisabledSyncOption implements SyncOption {
    @Override
    public boolean include(final Path file) {
        return false;
    }
}
