/*
 * Reports a file as ignored when the local-only filename blacklist matches it, and otherwise as
 * local when its cache copy has no stored metadata. The Path overload checks the blacklist first,
 * maps the path into the cache and then delegates to the Local overload. Files that have metadata
 * get unknown.
 */
package ch.iterate.mountainduck.sync.status;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.FilesystemFilenameBlacklist;
import ch.iterate.mountainduck.fs.LocalOnlyFilenameBlacklist;
import ch.iterate.mountainduck.fs.status.FileStatusService;
import ch.iterate.mountainduck.sync.cache.LocalCache;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;

public class LocalOnlyFilesStatusService implements FileStatusService {
    private final LocalCache<?> cache;
    private final MetadataService<?> metadata;
    private final FilesystemFilenameBlacklist excluded = new LocalOnlyFilenameBlacklist();

    public LocalOnlyFilesStatusService(final LocalCache<?> cache, final MetadataService<?> metadata) {
        this.cache = cache;
        this.metadata = metadata;
    }

    @Override
    public Status getStatus(final Path file) {
        if(excluded.contains(file)) {
            return new Status(SyncState.ignored);
        }
        final Local local = cache.toLocal(file);
        return this.getStatus(local);
    }

    public Status getStatus(final Local local) {
        // Only a null read under the metadata key yields local. Any stored value, whatever its
        // content, yields unknown.
        if(null == metadata.read(local, MetadataStorage.Key.metadata)) {
            return new Status(SyncState.local);
        }
        return new Status(SyncState.unknown);
    }
}
