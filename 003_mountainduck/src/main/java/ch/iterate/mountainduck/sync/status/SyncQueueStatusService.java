/*
 * Turns the sync queue's view of a path into a status. Busy gives inprogress unless metadata holds
 * a skip entry. That case, and every other queue state, gives unknown so later services in a chain
 * decide.
 */
package ch.iterate.mountainduck.sync.status;

import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

import java.util.EnumSet;

public class SyncQueueStatusService implements FileStatusService {

    private final SyncQueue queue;

    private final MetadataService<Path> metadata;

    public SyncQueueStatusService(final SyncQueue queue, final MetadataService<Path> metadata) {
        this.queue = queue;
        this.metadata = metadata;
    }

    @Override
    public Status getStatus(final Path file, final EnumSet<Status.Flags> flags) {
        switch(queue.getStatus(file, flags)) {
            case busy:
                // A skip entry hides queue activity, so a busy but skipped path falls through to
                // other services.
                if(metadata.read(file, MetadataStorage.Key.skip) != null) {
                    return new Status(SyncState.unknown);
                }
                return new Status(SyncState.inprogress);
            default:
                return new Status(SyncState.unknown);
        }
    }
}
