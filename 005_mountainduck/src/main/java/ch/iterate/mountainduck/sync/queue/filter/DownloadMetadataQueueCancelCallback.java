/*
 * Stops a file read while the sync queue still holds a write, delete or rename for the same file,
 * using the in-progress statuses stored in the metadata service. validate is meant to be polled
 * during a transfer. The rate limiter lets the status lookups run only about once every ten
 * seconds, and every other call returns at once. A check that finds a pending operation logs a
 * warning and throws SyncOperationCanceledException tagged with the file.
 */
package ch.iterate.mountainduck.sync.queue.filter;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.io.StreamCancelation;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.queue.SyncOperationCanceledException;
import ch.iterate.mountainduck.sync.status.DeleteInProgressStatusService;
import ch.iterate.mountainduck.sync.status.RenameInProgressStatusService;
import ch.iterate.mountainduck.sync.status.WriteInProgressStatusService;

import com.google.common.util.concurrent.RateLimiter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DownloadMetadataQueueCancelCallback implements StreamCancelation {
    private static final Logger log = LogManager.getLogger(DownloadMetadataQueueCancelCallback.class.getName());

    private final MetadataService<Path> metadata;
    private final Path file;
    private final RateLimiter limiter;

    public DownloadMetadataQueueCancelCallback(final MetadataService<Path> metadata, final Path file) {
        this.metadata = metadata;
        this.file = file;
        // A rate of 0.1 permits per second is one permit every ten seconds. tryAcquire never
        // waits, and the first call after construction gets a permit, so the first validate on a
        // new instance does run the status checks.
        this.limiter = RateLimiter.create(0.1);
    }

    @Override
    public void validate() throws ConnectionCanceledException {
        if(limiter.tryAcquire()) {
            // The checks run in the order write, delete, rename, and the first in-progress state
            // throws. Any other state leaves the switch without effect, because each switch has
            // only the inprogress case and no default.
            switch(new WriteInProgressStatusService(metadata).getStatus(file).getState()) {
                case inprogress:
                    log.warn(String.format("Skip read of file %s with pending write operation in queue", file));
                    throw new SyncOperationCanceledException(String.format("Skip read of file %s with pending write operation in queue", file.getName())).withFile(file);
            }
            switch(new DeleteInProgressStatusService(metadata).getStatus(file).getState()) {
                case inprogress:
                    log.warn(String.format("Skip read of file %s pending delete in queue", file));
                    throw new SyncOperationCanceledException(String.format("Skip read of file %s pending delete in queue", file.getName())).withFile(file);
            }
            switch(new RenameInProgressStatusService(metadata).getStatus(file).getState()) {
                case inprogress:
                    log.warn(String.format("Skip read of file %s pending rename in queue", file));
                    throw new SyncOperationCanceledException(String.format("Skip read of file %s pending rename in queue", file.getName())).withFile(file);
            }
        }
    }
}
