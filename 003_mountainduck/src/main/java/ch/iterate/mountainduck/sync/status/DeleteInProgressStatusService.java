/*
 * Reports a pending deletion. When metadata holds an entry under the delete key, it returns
 * inprogress carrying that dictionary. Otherwise it returns unknown, so the next service in a
 * chain decides.
 */
package ch.iterate.mountainduck.sync.status;

import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;

import com.dd.plist.NSDictionary;

import java.util.EnumSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeleteInProgressStatusService implements FileStatusService {
    private static final Logger log = LogManager.getLogger(DeleteInProgressStatusService.class.getName());

    private final MetadataService<Path> metadata;

    public DeleteInProgressStatusService(final MetadataService<Path> metadata) {
        this.metadata = metadata;
    }

    @Override
    public Status getStatus(final Path file, final EnumSet<Status.Flags> flags) {
        final NSDictionary dict = metadata.read(file, MetadataStorage.Key.delete);
        if(null != dict) {
            log.debug("Return in progress status for file {}", file);
            // The stored dictionary travels with the status so callers can inspect the recorded
            // deletion.
            return new Status(SyncState.inprogress, dict);
        }
        // Unknown rather than a definite state lets a chain continue past this service.
        return new Status(SyncState.unknown);
    }
}
