/*
 * Reports a file's sync state from its cached local copy: names in the local-only blacklist are
 * ignored, files without stored metadata count as local, and all others as unknown.
 */
package ch.iterate.mountainduck.sync.status;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.FilesystemFilenameBlacklist;
import ch.iterate.mountainduck.fs.status.FileStatusService;
import ch.iterate.mountainduck.sync.cache.LocalCache;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;

public class LocalOnlyFilesStatusService implements FileStatusService {
    private final LocalCache<?> cache;
    private final MetadataService<?> metadata;

    public LocalOnlyFilesStatusService(final LocalCache<?> cache, final MetadataService<?> metadata) {
        this.cache = cache;
        this.metadata = metadata;
    }

    @Override
    public Status getStatus(final Path file) {
        if(FilesystemFilenameBlacklist.localonly.contains(file)) {
            return new Status(SyncState.ignored);
        }
        // The blacklist check runs on the remote path before it is mapped into the cache.
        final Local local = cache.toLocal(file);
        return this.getStatus(local);
    }

    public Status getStatus(final Local local) {
        // The cast lets the wildcard-typed service accept a Local; only a null metadata entry
        // yields the local state.
        if(null == ((MetadataService<Local>) metadata).read(local, MetadataStorage.Key.metadata)) {
            return new Status(SyncState.local);
        }
        return new Status(SyncState.unknown);
    }
}
