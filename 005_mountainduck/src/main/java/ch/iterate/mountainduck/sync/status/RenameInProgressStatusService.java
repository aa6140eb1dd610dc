/*
 * Reports inprogress for a path whose cache copy carries a rename metadata entry, and unknown
 * otherwise, so a chain can consult later services.
 */
package ch.iterate.mountainduck.sync.status;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.status.FileStatusService;
import ch.iterate.mountainduck.sync.cache.LocalCache;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;

public class RenameInProgressStatusService implements FileStatusService {

    private final LocalCache cache;
    private final MetadataService metadata;

    public RenameInProgressStatusService(final LocalCache<?> cache, final MetadataService<?> metadata) {
        this.cache = cache;
        this.metadata = metadata;
    }

    @Override
    public Status getStatus(final Path file) {
        final Local local = cache.toLocal(file);
        return this.getStatus(local);
    }

    /**
     * Overload for callers that already hold the cache file.
     */
    public Status getStatus(final Local local) {
        // Presence alone decides the result. The stored value is not examined.
        if(null != metadata.read(local, MetadataStorage.Key.rename)) {
            return new Status(SyncState.inprogress);
        }
        return new Status(SyncState.unknown);
    }
}
