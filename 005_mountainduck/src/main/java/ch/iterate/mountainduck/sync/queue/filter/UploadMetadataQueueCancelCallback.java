/*
 * Polled during an upload stream, this check cancels the upload when metadata shows a conflicting
 * operation on the same file. Checks are rate limited. When one runs, a rename in progress lets
 * the upload continue, a delete in progress cancels it, and a write flag whose timestamp differs
 * from the one captured at construction cancels it too.
 */
package ch.iterate.mountainduck.sync.queue.filter;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.io.StreamCancelation;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;
import ch.iterate.mountainduck.sync.queue.SyncOperationCanceledException;
import ch.iterate.mountainduck.sync.status.DeleteInProgressStatusService;
import ch.iterate.mountainduck.sync.status.RenameInProgressStatusService;
import ch.iterate.mountainduck.sync.status.WriteInProgressStatusService;

import com.google.common.util.concurrent.RateLimiter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UploadMetadataQueueCancelCallback implements StreamCancelation {
    private static final Logger log = LogManager.getLogger(UploadMetadataQueueCancelCallback.class.getName());

    private final MetadataService<Path> metadata;
    private final Path file;
    /**
     * Write-in-progress status captured when the upload began; its write timestamp is the baseline
     * compared on each check.
     */
    private final FileStatusService.Status status;
    private final RateLimiter limiter;

    public UploadMetadataQueueCancelCallback(final MetadataService<Path> metadata, final Path file, final FileStatusService.Status inprogress) {
        this.metadata = metadata;
        this.file = file;
        this.status = inprogress;
        // Check metadata at most once every ten seconds
        this.limiter = RateLimiter.create(0.1d);
    }

    @Override
    public void validate() throws ConnectionCanceledException {
        // Calls without a permit return at once, so a conflicting change is noticed up to roughly
        // ten seconds late.
        if(limiter.tryAcquire()) {
            switch(new RenameInProgressStatusService(metadata).getStatus(file).getState()) {
                // A rename in progress suppresses every other check, even if delete or write flags
                // are also set.
                case inprogress:
                    break;
                default:
                    switch(new DeleteInProgressStatusService(metadata).getStatus(file).getState()) {
                        case inprogress:
                            log.warn(String.format("Cancel upload for file %s with delete in progress", file));
                            throw new SyncOperationCanceledException(String.format("Cancel upload for file %s with delete flag", file.getName())).withFile(file);
                        default:
                            // Check writing flag is unchanged. Fetches file status again to get updated timestamp
                            final FileStatusService.Status progress = new WriteInProgressStatusService(metadata).getStatus(file);
                            switch(progress.getState()) {
                                case inprogress:
                                    // A different write timestamp means the write flag was set
                                    // again after this upload began, so this upload is canceled.
                                    if(MetadataStorage.Key.write.toTimestamp(status.getDictionary()) != MetadataStorage.Key.write.toTimestamp(progress.getDictionary())) {
                                        log.warn(String.format("Cancel upload for file %s with updated write in progress flag. Previous write timestamp %d, current write timestamp %d",
                                                file, MetadataStorage.Key.write.toTimestamp(status.getDictionary()), MetadataStorage.Key.write.toTimestamp(progress.getDictionary())));
                                        throw new SyncOperationCanceledException(
                                                String.format("Cancel upload for file %s with updated write flag", file.getName())).withFile(file);
                                    }
                                    break;
                                // An unknown state is only logged; a cleared write flag lets the
                                // upload continue as well.
                                case unknown:
                                    log.error(String.format("Unknown write status for file %s", file));
                                    break;
                                default:
                                    break;
                            }
                    }
                    break;
            }
        }
    }
}
