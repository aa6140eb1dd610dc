/*
 * Delays uploads of local changes: each submission waits a time derived from the file length, then
 * its callback clears the pending-close write flag in the metadata store and hands the local file,
 * remote path and application to the sync write. Operations of any other type are only logged.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.iterate.mountainduck.sync.SyncOperations;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;
import ch.iterate.mountainduck.sync.queue.SerializableOperation;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DelayedQueueSubmitter extends DelayedSubmitter<FilesystemCacheReference, SerializableOperation> {
    private static final Logger log = LogManager.getLogger(DelayedQueueSubmitter.class.getName());

    private final long minDelay;
    private final long maxDelay;

    /**
     * Minimum and maximum delays come from the bookmark's host preferences.
     */
    public DelayedQueueSubmitter(final Host bookmark, final MetadataService<Path> metadata, final SyncOperations sync) {
        this(metadata, sync,
                HostPreferencesFactory.get(bookmark).getLong("fs.sync.queue.submit.delay.ms.min"),
                HostPreferencesFactory.get(bookmark).getLong("fs.sync.queue.submit.delay.ms.max")
        );
    }

    public DelayedQueueSubmitter(final MetadataService<Path> metadata, final SyncOperations sync, final long minDelay, final long maxDelay) {
        super(new Callback<SerializableOperation>() {
            @Override
            public boolean invoke(final SerializableOperation operation) {
                switch(operation.getOperation()) {
                    case write:
                        log.debug("Submit operation {}", operation);
                        try {
                            log.info("Delete pending close flag for {}", operation.getRemote());
                            // The flag is deleted before the write starts, and a failing write is
                            // logged and swallowed, so the callback returns true whether or not
                            // the upload succeeded.
                            metadata.delete(operation.getRemote(), MetadataStorage.Key.write_pendingclose);
                            sync.write(operation.getLocal(), operation.getRemote(), operation.getApplication());
                        }
                        catch(BackgroundException e) {
                            log.warn("Ignore failure {} syncing operation {}", e, operation);
                        }
                        break;
                    default:
                        log.warn("Operation type {} not supported", operation.getOperation());
                        break;
                }
                return true;
            }
        }, minDelay);

        // The minimum also serves as the base submitter's delay; both bounds are kept for the
        // length-based delay in submit.
        this.minDelay = minDelay;
        this.maxDelay = maxDelay;
    }

    /**
     * Integer division truncates: a 52428800-byte file gives 1000*52428800/1048576 = 50000 ms, so
     * with bounds of 2000 and 30000 it waits 30000 ms, while a 102400-byte file gives 97 ms,
     * raised to 2000. Zero or negative length takes the minimum; submissions start now and never
     * repeat.
     */
    @Override
    public void submit(final FilesystemCacheReference reference, final SerializableOperation operation) {
        // Delay scales with the length of the file at one second per MiB, bounded by minimum and maximum
        super.submit(reference, operation, System.currentTimeMillis(), operation.getLength() > 0 ?
                Math.min(maxDelay, Math.max(minDelay, 1000 * operation.getLength()/(1024 * 1024))) : minDelay, false);
    }
}
