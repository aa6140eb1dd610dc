/*
 * Gates refreshing a cached file with the latest remote version. The read method returns false
 * when the cache file is in local-only placeholder state, or has a pending write, delete or
 * rename, checked in that order. Otherwise it hands a read of the remote file into the cache to
 * the sync queue and returns true.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.iterate.mountainduck.sync.cache.LocalCache;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.status.DeleteInProgressStatusService;
import ch.iterate.mountainduck.sync.status.PlaceholderStatusService;
import ch.iterate.mountainduck.sync.status.RenameInProgressStatusService;
import ch.iterate.mountainduck.sync.status.WriteInProgressStatusService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class DefaultQueueReadCallback implements QueueReadCallback {
    private static final Logger log = LogManager.getLogger(DefaultQueueReadCallback.class.getName());

    private final SyncQueue queue;
    private final LocalCache<?> cache;
    private final MetadataService<?> metadata;

    public DefaultQueueReadCallback(final SyncQueue queue, final LocalCache<?> cache, final MetadataService<?> metadata) {
        this.queue = queue;
        this.cache = cache;
        this.metadata = metadata;
    }

    @Override
    public boolean read(final Local local, final Path file) throws BackgroundException {
        // Local-only files are not refreshed from remote, so their cached content is kept.
        switch(new PlaceholderStatusService(cache, metadata).getStatus(local).getState()) {
            case local:
                log.warn(String.format("Skip reading file %s in cache with local only state", local));
                return false;
        }
        // A pending write on the cache file must not be replaced by the remote version.
        switch(new WriteInProgressStatusService(cache, metadata).getStatus(local).getState()) {
            case inprogress:
                log.warn(String.format("Skip read of file %s with pending write operation in queue", file));
                return false;
        }
        switch(new DeleteInProgressStatusService(cache, metadata).getStatus(local).getState()) {
            case inprogress:
                log.warn(String.format("Skip read of file %s pending delete in queue", file));
                return false;
        }
        switch(new RenameInProgressStatusService(cache, metadata).getStatus(local).getState()) {
            case inprogress:
                log.warn(String.format("Skip read of file %s pending rename in queue", file));
                return false;
        }
        if(log.isDebugEnabled()) {
            log.debug(String.format("Update file %s in cache with latest version from remote", local));
        }
        // A result of true tells the caller that the read was handed to the queue.
        queue.read(local, file);
        return true;
    }
}
