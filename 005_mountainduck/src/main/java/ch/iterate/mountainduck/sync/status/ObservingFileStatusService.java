/*
 * Reports a file as local when its mount location, resolved through the local cache, is one of the
 * badge service's observed folders, and as unknown otherwise.
 */
package ch.iterate.mountainduck.sync.status;

import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.status.FileStatusService;
import ch.iterate.mountainduck.service.FileBadgeService;
import ch.iterate.mountainduck.sync.cache.LocalCache;

public class ObservingFileStatusService implements FileStatusService {

    private final LocalCache<?> cache;
    private final FileBadgeService nativity;

    /**
     * The inode type matters only here, so the cache field can keep a wildcard type.
     */
    public <Inode> ObservingFileStatusService(LocalCache<Inode> cache, FileBadgeService nativity) {
        this.cache = cache;
        this.nativity = nativity;
    }

    @Override
    public Status getStatus(Path file) {
        // Only an exact match of the mount location counts.
        if(nativity.getObservedFolders().contains(cache.toMount(file))) {
            return new Status(SyncState.local);
        }
        return new Status(SyncState.unknown);
    }
}
