/*
 * Classifies a path's cache copy by its metadata. With no metadata entry, the result is unknown if
 * the file is absent and local if the file exists, meaning it is present only in the cache. With a
 * metadata entry, the result is placeholder if a placeholder key is also stored and synced
 * otherwise.
 */
package ch.iterate.mountainduck.sync.status;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.status.FileStatusService;
import ch.iterate.mountainduck.sync.cache.LocalCache;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;

public class PlaceholderStatusService implements FileStatusService {

    private final LocalCache cache;

    private final MetadataService metadata;

    public PlaceholderStatusService(final LocalCache<?> cache, final MetadataService<?> metadata) {
        this.cache = cache;
        this.metadata = metadata;
    }

    @Override
    public Status getStatus(final Path file) {
        return this.getStatus(cache.toLocal(file));
    }

    public Status getStatus(final Local local) {
        // A missing metadata entry means the file was never recorded as synced.
        if(null == metadata.read(local, MetadataStorage.Key.metadata)) {
            if(!local.exists()) {
                return new Status(SyncState.unknown);
            }
            return new Status(SyncState.local);
        }
        // Only checked once a metadata entry exists. A placeholder key without a metadata entry
        // still yields local or unknown.
        if(null != metadata.read(local, MetadataStorage.Key.placeholder)) {
            return new Status(SyncState.placeholder);
        }
        return new Status(SyncState.synced);
    }
}
