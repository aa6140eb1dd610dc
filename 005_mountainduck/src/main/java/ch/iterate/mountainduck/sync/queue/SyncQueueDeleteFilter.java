/*
 * Decides whether a queued delete of a remote file may go ahead or must be cancelled because the
 * local cache holds a conflicting version. Control only branches when the transfer status reports
 * that the remote file exists: a file known only locally, or one whose metadata matches the remote
 * attributes, is deleted as usual. Otherwise two preferences decide the outcome. Either the method
 * returns and the delete proceeds, or the file is re-marked as a placeholder, the parent listing
 * is reloaded and a TransferCanceledException aborts the delete.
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
import ch.cyberduck.core.features.AttributesFinder;
import ch.cyberduck.core.features.Find;
import ch.cyberduck.core.notification.NotificationServiceFactory;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.shared.DefaultAttributesFinderFeature;
import ch.cyberduck.core.shared.DefaultFindFeature;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.cyberduck.core.transfer.symlink.DisabledUploadSymlinkResolver;
import ch.cyberduck.core.transfer.upload.AbstractUploadFilter;
import ch.cyberduck.core.transfer.upload.UploadFilterOptions;
import ch.iterate.mountainduck.service.ReloadService;
import ch.iterate.mountainduck.sync.cache.LocalCache;
import ch.iterate.mountainduck.sync.conflict.MetadataConflictResolutionStrategy;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.status.ErrorStatusService;
import ch.iterate.mountainduck.sync.status.LocalOnlyFilesStatusService;

import org.apache.log4j.Logger;

public class SyncQueueDeleteFilter extends AbstractUploadFilter {
    private static final Logger log = Logger.getLogger(SyncQueueDeleteFilter.class.getName());

    private final Host bookmark;
    private final LocalCache<?> cache;
    private final MetadataService<?> metadata;
    private final ReloadService reload;
    /**
     * Only the Preferences instance is fetched once; each boolean setting is read again on every
     * apply call.
     */
    private final Preferences preferences
            = PreferencesFactory.get();

    public SyncQueueDeleteFilter(final Host bookmark, final LocalCache<?> cache, final MetadataService<?> metadata,
                                 final ReloadService reload, final Session<?> session, final UploadFilterOptions options) {
        super(new DisabledUploadSymlinkResolver(), session, options);
        this.bookmark = bookmark;
        this.cache = cache;
        this.metadata = metadata;
        this.reload = reload;
        // Finder and attributes features come from the session if it provides them, with the
        // generic implementations as fallback, so existence and attribute checks query the server.
        this.withFinder(session.getFeature(Find.class, new DefaultFindFeature(session)));
        this.withAttributes(session.getFeature(AttributesFinder.class, new DefaultAttributesFinderFeature(session)));
    }

    @Override
    public void apply(final Path file, final Local local, final TransferStatus status, final ProgressListener progressListener) throws BackgroundException {
        // When the remote file is absent, nothing is checked and the method returns without
        // throwing.
        if(status.isExists()) {
            // A state of local means the cache has no metadata recorded for the file, so no
            // conflict can be detected and the delete is allowed with only a warning.
            switch(new LocalOnlyFilesStatusService(cache, metadata).getStatus(file).getState()) {
                case local:
                    // No conflict for new file
                    log.warn(String.format("Missing metadata for file %s", file));
                    break;
                default:
                    // Do not delete file when changed in sync queue
                    switch(new MetadataConflictResolutionStrategy(cache, metadata).resolve(local, status.getRemote())) {
                        case equal:
                            // Allow
                            break;
                        default:
                            // In the error state the inner switch breaks without reading
                            // fs.sync.delete.conflict.fail.default, so control goes straight to
                            // the fail.error check below. In any other state, a false value for
                            // that preference returns at once and the delete proceeds.
                            switch(new ErrorStatusService(cache, metadata).getStatus(file).getState()) {
                                case error:
                                    // Allow to overwrite if previous transfer failed in queue
                                    break;
                                default:
                                    if(!preferences.getBoolean("fs.sync.delete.conflict.fail.default")) {
                                        return;
                                    }
                            }
                            // When fs.sync.delete.conflict.fail.error is false, the method falls
                            // out of every switch and returns normally, so the delete still runs.
                            if(preferences.getBoolean("fs.sync.delete.conflict.fail.error")) {
                                // Report as error
                                if(preferences.getBoolean("fs.sync.notification.conflict")) {
                                    NotificationServiceFactory.get().notify(
                                            BookmarkNameProvider.toString(bookmark),
                                            cache.toMount(file.getParent()).getAbsolute(),
                                            LocaleFactory.localizedString("Sync Conflict", "Disk"),
                                            file.getName(),
                                            LocaleFactory.localizedString("Show", "Localizable"));
                                }
                                // The placeholder is written before the reload so the refreshed
                                // folder listing already shows the remote attributes. The
                                // exception is thrown last so the delete of this file is cancelled
                                // only after the cache and listing are updated.
                                log.warn(String.format("Skip delete of file %s with sync conflict. Create new placeholder in cache with attributes %s", file,
                                        status.getRemote()));
                                // Mark as conflict
                                cache.placeholder(file, status.getRemote());
                                // Update folder listing
                                reload.reload(file.getParent(), cache.toMount(file.getParent()));
                                throw new TransferCanceledException(String.format("Skip delete of file %s with sync conflict", file.getName()));
                            }
                    }
            }
        }
    }
}
