/*
 * Uploads a file from the local cache and cancels it when a delete of the same local file is
 * queued. prepare wraps the status from the write filter so the delete check runs on every
 * cancellation query. complete removes the write metadata key and, for finished transfers, may
 * send an Upload complete notification.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.ProgressListener;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.TransferCanceledException;
import ch.cyberduck.core.notification.NotificationServiceFactory;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.transfer.TransferOptions;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.cyberduck.core.transfer.upload.UploadFilterOptions;
import ch.iterate.mountainduck.service.ReloadService;
import ch.iterate.mountainduck.sync.cache.LocalCache;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;
import ch.iterate.mountainduck.sync.status.DeleteInProgressStatusService;

import org.apache.log4j.Logger;

public class SyncQueueUploadFilter extends SyncQueueWriteFilter {
    private static final Logger log = Logger.getLogger(SyncQueueUploadFilter.class.getName());

    private final Host bookmark;
    private final LocalCache<?> cache;
    private final MetadataService<?> metadata;
    private final Preferences preferences
            = PreferencesFactory.get();

    public SyncQueueUploadFilter(final Host bookmark, final LocalCache<?> cache, final MetadataService<?> metadata,
                                 final ReloadService reload, final Session<?> session, final UploadFilterOptions options) {
        super(bookmark, cache, metadata, reload, session, options);
        this.bookmark = bookmark;
        this.cache = cache;
        this.metadata = metadata;
    }

    @Override
    public TransferStatus prepare(final Path file, final Local local, final TransferStatus parent, final ProgressListener progress) throws BackgroundException {
        // The anonymous subclass checks for a pending delete first, then defers to the copied
        // status's own cancellation flag.
        final TransferStatus status = new TransferStatus(super.prepare(file, local, parent, progress)) {
            @Override
            public boolean isCanceled() {
                // Queue state is re-read on every isCanceled call, so a delete queued after
                // prepare still stops the upload.
                switch(new DeleteInProgressStatusService(cache, metadata).getStatus(local).getState()) {
                    case inprogress:
                        log.warn(String.format("Cancel upload for file %s with delete in progress", file));
                        return true;
                    default:
                        return super.isCanceled();
                }
            }
        };
        // A pending delete at prepare time aborts with TransferCanceledException instead of
        // starting the upload.
        if(status.isCanceled()) {
            throw new TransferCanceledException(String.format("Skip file %s modified in local cache with remote attributes %s", file,
                    status.getRemote()));
        }
        return status;
    }

    @Override
    public void complete(final Path file, final Local local, final TransferOptions options, final TransferStatus status, final ProgressListener listener) throws BackgroundException {
        // The write key is deleted after super.complete whether or not the transfer completed.
        // Only the notification depends on isComplete.
        super.complete(file, local, options, status, listener);
        // Remove temporary file attribute
        this.metadata.delete(local, MetadataStorage.Key.write);
        if(status.isComplete()) {
            if(preferences.getBoolean("fs.sync.notification.upload")) {
                // Notify preferences
                NotificationServiceFactory.get().notify(
                        BookmarkNameProvider.toString(bookmark),
                        cache.toMount(file).getAbsolute(),
                        LocaleFactory.localizedString("Upload complete", "Status"),
                        file.getName(),
                        LocaleFactory.localizedString("Show", "Localizable"));
            }
        }
    }
}
