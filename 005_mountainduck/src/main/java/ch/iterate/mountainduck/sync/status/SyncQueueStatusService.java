/*
 * Maps the sync queue's view of a file to a status. A busy file reports inprogress unless its
 * cache copy carries a skip metadata entry. A busy file with skip, and every other queue state,
 * gives unknown so that later services in a chain decide.
 */
package ch.iterate.mountainduck.sync.status;

import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.status.FileStatusService;
import ch.iterate.mountainduck.sync.cache.LocalCache;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

import com.dd.plist.NSDictionary;

public class SyncQueueStatusService implements FileStatusService {

    private final SyncQueue queue;
    private final LocalCache cache;
    private final MetadataService<NSDictionary> metadata;

    public SyncQueueStatusService(final SyncQueue queue, final LocalCache<?> cache, final MetadataService<NSDictionary> metadata) {
        this.queue = queue;
        this.cache = cache;
        this.metadata = metadata;
    }

    @Override
    public Status getStatus(final Path file) {
        switch(queue.getStatus(file)) {
            case busy:
                // unknown is used rather than any other state so that a chain keeps looking past a
                // busy but skipped file.
                if(metadata.read(cache.toLocal(file), MetadataStorage.Key.skip) != null) {
                    return new Status(SyncState.unknown);
                }
                else {
                    return new Status(SyncState.inprogress);
                }
            default:
                return new Status(SyncState.unknown);
        }
    }
}
