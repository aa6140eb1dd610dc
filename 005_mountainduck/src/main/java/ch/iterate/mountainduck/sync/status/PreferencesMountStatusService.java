/*
 * Marks every file as remote while the filesystem's sync option is online mode, and as unknown
 * under any other mode.
 */
package ch.iterate.mountainduck.sync.status;

import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.SessionFilesystem;
import ch.iterate.mountainduck.fs.status.FileStatusService;
import ch.iterate.mountainduck.sync.option.SyncOption;

public class PreferencesMountStatusService implements FileStatusService {
    private final SessionFilesystem<?> fs;

    public PreferencesMountStatusService(final SessionFilesystem<?> fs) {
        this.fs = fs;
    }

    @Override
    public Status getStatus(final Path file) {
        // The mode is read again on each call, so a changed sync option applies to the next query.
        if(SyncOption.Mode.online == fs.getSyncOption()) {
            return new Status(SyncState.remote);
        }
        return new Status(SyncState.unknown);
    }
}
