/*
 * Guards queue reads of a file. Through four status services on the metadata store, it checks
 * whether the file exists only locally or has a write, delete or rename pending. The read is
 * refused in any of those cases. Only a file that passes all four checks is handed to the wrapped
 * submitter.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.status.DeleteInProgressStatusService;
import ch.iterate.mountainduck.sync.status.PlaceholderStatusService;
import ch.iterate.mountainduck.sync.status.RenameInProgressStatusService;
import ch.iterate.mountainduck.sync.status.WriteInProgressStatusService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Ignores queue read requests for files in pending delete, rename or write state
 */
public class FailFastQueueReadSubmitter extends ProxyQueueReadSubmitter {
    private static final Logger log = LogManager.getLogger(FailFastQueueReadSubmitter.class.getName());

    private final MetadataService<Path> metadata;

    public FailFastQueueReadSubmitter(final QueueReadSubmitter proxy, final MetadataService<Path> metadata) {
        super(proxy);
        this.metadata = metadata;
    }

    @Override
    public boolean read(final Local local, final Path file) throws BackgroundException {
        // Checks run in this order, and the first match returns false without reaching the proxy.
        // Each switch has a single case, so any other state falls through to the next check. A
        // fresh status service is built for each check on the same metadata store.
        switch(new PlaceholderStatusService(metadata).getStatus(file).getState()) {
            case local:
                log.warn("Skip reading file {} in cache with local only state", local);
                return false;
        }
        switch(new WriteInProgressStatusService(metadata).getStatus(file).getState()) {
            case inprogress:
                log.warn("Skip read of file {} with pending write operation in queue", file);
                return false;
        }
        switch(new DeleteInProgressStatusService(metadata).getStatus(file).getState()) {
            case inprogress:
                log.warn("Skip read of file {} pending delete in queue", file);
                return false;
        }
        switch(new RenameInProgressStatusService(metadata).getStatus(file).getState()) {
            case inprogress:
                log.warn("Skip read of file {} pending rename in queue", file);
                return false;
        }
        return super.read(local, file);
    }
}
