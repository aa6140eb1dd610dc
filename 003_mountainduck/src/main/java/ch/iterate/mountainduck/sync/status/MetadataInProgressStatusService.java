package ch.iterate.mountainduck.sync.status;

import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.sync.metadata.MetadataService;

/**
 * Order matters: delete is checked first, then rename, then write, so a pending delete hides a
 * rename or write.
 */
public class MetadataInProgressStatusService extends ChainedFileStatusService {
    public MetadataInProgressStatusService(final MetadataService<Path> metadata) {
        super(new DeleteInProgressStatusService(metadata),
                // Only if not deleted
                new RenameInProgressStatusService(metadata),
                // Only if not renamed and not deleted
                new WriteInProgressStatusService(metadata));
    }
}
