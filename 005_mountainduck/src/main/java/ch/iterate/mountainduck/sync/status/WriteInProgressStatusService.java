/*
 * Reports inprogress for a path whose cache copy carries a write metadata entry, attaching that
 * dictionary to the Status. Without the entry it reports unknown so a chain can continue.
 */
package ch.iterate.mountainduck.sync.status;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.status.FileStatusService;
import ch.iterate.mountainduck.sync.cache.LocalCache;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;

import com.dd.plist.NSDictionary;

public class WriteInProgressStatusService implements FileStatusService {

    private final LocalCache cache;
    private final MetadataService<NSDictionary> metadata;

    public WriteInProgressStatusService(final LocalCache<?> cache, final MetadataService<?> metadata) {
        this.cache = cache;
        // An unchecked cast. Because of generic erasure the value type is not verified here, only
        // where read's result is assigned to an NSDictionary.
        this.metadata = (MetadataService<NSDictionary>) metadata;
    }

    @Override
    public Status getStatus(final Path file) {
        final Local local = cache.toLocal(file);
        return this.getStatus(local);
    }

    public Status getStatus(final Local local) {
        final NSDictionary dict = metadata.read(local, MetadataStorage.Key.write);
        if(null != dict) {
            // The write dictionary travels with the status, so callers can read the pending
            // write's details.
            return new Status(SyncState.inprogress, dict);
        }
        return new Status(SyncState.unknown);
    }
}
