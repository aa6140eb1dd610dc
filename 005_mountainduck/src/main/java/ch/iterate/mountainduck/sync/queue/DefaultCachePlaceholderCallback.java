/*
 * Decides whether a placeholder for a remote file may be written into the local cache. The
 * placeholder method checks the cache file for a pending delete, rename or write, in that order,
 * and returns false at the first one in progress. This means a placeholder is never laid over a
 * file that has a queued local operation. Otherwise it asks the cache to create the placeholder
 * and returns true.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.iterate.mountainduck.sync.cache.LocalCache;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.status.DeleteInProgressStatusService;
import ch.iterate.mountainduck.sync.status.RenameInProgressStatusService;
import ch.iterate.mountainduck.sync.status.WriteInProgressStatusService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultCachePlaceholderCallback implements CachePlaceholderCallback {

    private static final Logger log = LogManager.getLogger(DefaultCachePlaceholderCallback.class.getName());

    private final LocalCache<?> cache;
    private final MetadataService<?> metadata;

    public DefaultCachePlaceholderCallback(final LocalCache<?> cache, MetadataService<?> metadata) {
        this.cache = cache;
        this.metadata = metadata;
    }

    @Override
    public boolean placeholder(final Local local, final Path file) throws BackgroundException {
        switch(new DeleteInProgressStatusService(cache, metadata).getStatus(local).getState()) {
            case inprogress:
                log.warn(String.format("Skip adding placeholder for file %s pending delete in queue", file));
                return false;
        }
        switch(new RenameInProgressStatusService(cache, metadata).getStatus(local).getState()) {
            case inprogress:
                log.warn(String.format("Skip adding placeholder for file %s pending rename in queue", file));
                return false;
        }
        switch(new WriteInProgressStatusService(cache, metadata).getStatus(local).getState()) {
            case inprogress:
                log.warn(String.format("Skip adding placeholder for file %s pending write in queue", file));
                return false;
        }
        if(log.isDebugEnabled()) {
            log.debug(String.format("Create placeholder for file %s in %s", file, local));
        }
        // The attributes come from the remote path itself, not from metadata stored for the cache
        // file.
        cache.placeholder(file, file.attributes());
        return true;
    }
}
