/*
 * Checks a placeholder status against the local cache. When PlaceholderStatusService says local,
 * cache.find must succeed, or else the file is reported as remote. Every other state is passed
 * through unchanged.
 */
package ch.iterate.mountainduck.sync.status;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.sync.cache.CacheFindCallback;
import ch.iterate.mountainduck.sync.metadata.MetadataService;

import java.util.EnumSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocalCacheStatusService implements FileStatusService {
    private static final Logger log = LogManager.getLogger(LocalCacheStatusService.class.getName());

    private final CacheFindCallback cache;
    private final MetadataService<Path> metadata;

    public LocalCacheStatusService(final CacheFindCallback cache, final MetadataService<Path> metadata) {
        this.cache = cache;
        this.metadata = metadata;
    }

    @Override
    public Status getStatus(final Path file, final EnumSet<Status.Flags> flags) {
        final Status status = new PlaceholderStatusService(metadata).getStatus(file, flags);
        switch(status.getState()) {
            case local:
                try {
                    // The result of find is ignored; only a thrown BackgroundException counts as
                    // the file missing from the cache.
                    cache.find(file);
                } catch(BackgroundException e) {
                    log.debug("File {} not found in cache", file);
                    return new Status(SyncState.remote);
                }
                break;
        }
        return status;
    }
}
