/*
 * Downloads a remote file into the local cache through an encrypted temporary file and then
 * records its metadata and attributes. accept requires the cache directory to exist. prepare
 * cancels the download while a write, delete or rename of the file is still queued, and skips
 * files whose synced metadata already equals the remote attributes. complete copies metadata onto
 * the target, stores the remote attributes, clears the placeholder flag and reloads the parent
 * listing. Remote attributes come from SyncQueueDownloadFilterAttributesFinder, which can serve
 * them from recent cache state.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.ProgressListener;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.exception.TransferCanceledException;
import ch.cyberduck.core.local.TemporaryFileServiceFactory;
import ch.cyberduck.core.notification.NotificationServiceFactory;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.transfer.TransferOptions;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.cyberduck.core.transfer.download.DownloadFilterOptions;
import ch.cyberduck.core.transfer.download.OverwriteFilter;
import ch.cyberduck.core.transfer.symlink.DisabledDownloadSymlinkResolver;
import ch.iterate.mountainduck.service.ReloadService;
import ch.iterate.mountainduck.sync.cache.LocalCache;
import ch.iterate.mountainduck.sync.conflict.MetadataConflictResolutionStrategy;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;
import ch.iterate.mountainduck.sync.status.DeleteInProgressStatusService;
import ch.iterate.mountainduck.sync.status.PlaceholderStatusService;
import ch.iterate.mountainduck.sync.status.RenameInProgressStatusService;
import ch.iterate.mountainduck.sync.status.WriteInProgressStatusService;

import com.dd.plist.NSDictionary;

import org.apache.log4j.Logger;

public class SyncQueueDownloadFilter extends OverwriteFilter {
    private static final Logger log = Logger.getLogger(SyncQueueDownloadFilter.class.getName());

    private final Host bookmark;
    private final LocalCache<?> cache;
    private final MetadataService<?> metadata;
    private final ReloadService reload;
    private final Preferences preferences
            = PreferencesFactory.get();

    public SyncQueueDownloadFilter(final Host bookmark, final LocalCache<?> cache, final MetadataService<?> metadata,
                                   final ReloadService reload, final Session<?> session, final DownloadFilterOptions options) {
        super(new DisabledDownloadSymlinkResolver(), session, options);
        this.bookmark = bookmark;
        this.cache = cache;
        this.metadata = metadata;
        this.reload = reload;
        // attribute is the finder held by the superclass; it is wrapped so the remote lookup is
        // skipped while the parent folder's cache entry is still fresh.
        this.withAttributes(new SyncQueueDownloadFilterAttributesFinder(bookmark, cache, metadata, attribute));
    }

    /**
     * No per-file filtering happens here: every file is accepted, but a missing cache directory
     * fails the whole transfer with NotfoundException.
     */
    public boolean accept(final Path file, final Local local, final TransferStatus parent) throws BackgroundException {
        if(!cache.getDirectory().exists()) {
            throw new NotfoundException(cache.getDirectory().getAbsolute());
        }
        return true;
    }

    @Override
    public TransferStatus prepare(final Path file, final Local local, final TransferStatus parent, final ProgressListener progress) throws BackgroundException {
        // isCanceled is overridden rather than checked once, so each later call to it re-reads the
        // queue state and a write, delete or rename queued after prepare still stops the download.
        final TransferStatus status = new TransferStatus(super.prepare(file, local, parent, progress)) {
            @Override
            public boolean isCanceled() {
                if(super.isCanceled()) {
                    return true;
                }
                // The checks run in a fixed order: write, then delete, then rename. The write
                // check is keyed by the remote path, while the delete and rename checks use the
                // local file.
                switch(new WriteInProgressStatusService(cache, metadata).getStatus(file).getState()) {
                    case inprogress:
                        // Do not download when local file changed in sync write queue
                        log.warn(String.format("Skip read of file %s with pending write operation in queue", file));
                        return true;
                    default:
                        switch(new DeleteInProgressStatusService(cache, metadata).getStatus(local).getState()) {
                            case inprogress:
                                // Do not download when local file is pending removal
                                log.warn(String.format("Skip read of file %s pending delete in queue", file));
                                return true;
                            default:
                                switch(new RenameInProgressStatusService(cache, metadata).getStatus(local).getState()) {
                                    case inprogress:
                                        // Do not download when local file is pending rename
                                        log.warn(String.format("Skip read of file %s pending rename in queue", file));
                                        return true;
                                    default:
                                        return false;
                                }
                        }
                }
            }
        };
        // Checked once here so a file with pending local changes is rejected before a temporary
        // file is created.
        if(status.isCanceled()) {
            throw new TransferCanceledException(String.format("Skip file %s modified in local cache with remote attributes %s", file,
                    status.getRemote()));
        }
        // Only a file whose placeholder state is synced and whose metadata resolves as equal is
        // skipped. Any other state or conflict result falls through and is downloaded.
        if(status.isExists()) {
            switch(new PlaceholderStatusService(cache, metadata).getStatus(file).getState()) {
                case synced:
                    switch(new MetadataConflictResolutionStrategy(cache, metadata).resolve(local, status.getRemote())) {
                        case equal:
                            // File with same modified date exists
                            throw new TransferCanceledException(String.format("Skip file %s already in sync with remote attributes %s", file,
                                    status.getRemote()));
                    }
            }
        }
        // Download to temporary first
        final Local temp = TemporaryFileServiceFactory.get().create(file);
        // The temporary file is created next to the one from TemporaryFileServiceFactory but
        // passed through cache.encrypt, so data written during the transfer lands in the cache's
        // encrypted form.
        final Local temporary = cache.encrypt(LocalFactory.get(temp.getParent(), temp.getName()), file);
        if(log.isDebugEnabled()) {
            log.debug(String.format("Download %s to temporary location in %s", file, temporary));
        }
        // The transfer writes to the temporary file, while the display name keeps the real cache
        // file for progress and for complete.
        return status.rename(temporary).withDisplayname(local);
    }

    @Override
    public void complete(final Path file, final Local local, final TransferOptions options, final TransferStatus status, final ProgressListener listener) throws BackgroundException {
        // Every metadata key found on the display-name file is copied onto local before
        // super.complete. Keys with no stored dictionary are skipped, not cleared.
        if(status.getDisplayname().local != null) {
            for(MetadataStorage.Key key : MetadataStorage.Key.values()) {
                final NSDictionary dict = metadata.read(status.getDisplayname().local, key);
                if(null != dict) {
                    metadata.write(local, key, dict);
                }
            }
        }
        // The superclass completion runs after the metadata copy and before the attributes and
        // placeholder flag below are updated.
        super.complete(file, local, options, status, listener);
        final PathAttributes attributes = status.getRemote();
        if(status.isComplete()) {
            // The notification fires only when no placeholder key is stored, so a file that was
            // only a placeholder until now produces no File Updated message.
            if(null == metadata.read(local, MetadataStorage.Key.placeholder)) {
                if(preferences.getBoolean("fs.sync.notification.download")) {
                    // Notify preferences
                    NotificationServiceFactory.get().notify(
                            BookmarkNameProvider.toString(bookmark),
                            cache.toMount(file).getAbsolute(),
                            LocaleFactory.localizedString("File Updated", "Disk"),
                            file.getName(),
                            LocaleFactory.localizedString("Show", "Localizable"));
                }
            }
        }
        // Attributes are stored only for complete transfers, before the placeholder flag is
        // cleared.
        if(status.isComplete()) {
            // The remote attributes are stored before the placeholder key is removed, so the cache
            // is never flagged as fully downloaded without attributes. The folder reload that
            // follows runs whether or not the transfer completed.
            cache.setattr(local, file.getType(), attributes);
            // Update cache with latest file attributes
            if(log.isDebugEnabled()) {
                log.debug(String.format("Remove placeholder flag for file %s", file));
            }
            metadata.delete(local, MetadataStorage.Key.placeholder);
        }
        // Update folder listing
        reload.reload(file.getParent(), cache.toMount(file.getParent()));
    }
}
