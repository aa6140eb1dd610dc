/*
 * Handles conflicts for deletes queued for sync, on top of SyncQueueWriteFilter. Every file is
 * accepted. Conflict detection in apply runs only when the host preference
 * fs.sync.delete.conflict.detect is true, and the conflict action comes from
 * fs.sync.delete.conflict.action. resolve lets equal comparisons pass. With the skip action it
 * cancels the delete, unless an error was already recorded for the file: it re-adds a cache
 * placeholder from the remote attributes and throws SyncOperationCanceledException. complete
 * removes the file's stored metadata entry.
 */
package ch.iterate.mountainduck.sync.queue.filter;

import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.Cache;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.ProgressListener;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.notification.NotificationServiceFactory;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.preferences.PreferencesReader;
import ch.cyberduck.core.synchronization.Comparison;
import ch.cyberduck.core.transfer.TransferAction;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.cyberduck.core.transfer.upload.UploadFilterOptions;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.fs.MountResolver;
import ch.iterate.mountainduck.sync.cache.CacheAttributesCallback;
import ch.iterate.mountainduck.sync.cache.CachePlaceholderCallback;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;
import ch.iterate.mountainduck.sync.queue.SyncOperationCanceledException;
import ch.iterate.mountainduck.sync.status.ErrorStatusService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SyncQueueDeleteFilter extends SyncQueueWriteFilter {
    private static final Logger log = LogManager.getLogger(SyncQueueDeleteFilter.class.getName());

    private final PreferencesReader preferences;
    private final Host bookmark;
    private final MetadataService<Path> metadata;
    private final CachePlaceholderCallback placeholder;
    private final MountResolver mount;

    public SyncQueueDeleteFilter(final Session<?> session,
                                 final Cache<Path> caching,
                                 final MetadataService<Path> metadata,
                                 final CachePlaceholderCallback placeholder,
                                 final CacheAttributesCallback setattr,
                                 final MountResolver mount,
                                 final UploadFilterOptions options) {
        super(session, caching, metadata, placeholder, setattr, mount, options);
        // Preferences are read for this session's host, so the delete conflict keys can differ per
        // bookmark.
        this.preferences = HostPreferencesFactory.get(session.getHost());
        this.bookmark = session.getHost();
        this.metadata = metadata;
        this.placeholder = placeholder;
        this.mount = mount;
    }

    @Override
    public boolean accept(final Path file, final Local local, final TransferStatus parent, final ProgressListener progress) throws BackgroundException {
        // Deletes are never filtered out at this stage.
        return true;
    }

    @Override
    public void apply(final Path file, final Local local, final TransferStatus status,
                      final ProgressListener listener) throws BackgroundException {
        // With detection off, the superclass apply is skipped entirely and no comparison is made
        // here.
        if(preferences.getBoolean("fs.sync.delete.conflict.detect")) {
            super.apply(file, local, status, listener);
        }
    }

    @Override
    protected TransferAction action(final Path file) {
        // The action name is read from preferences and parsed on every call, so a changed
        // preference applies to the next file. The file argument is not consulted.
        return TransferAction.forName(preferences.getProperty("fs.sync.delete.conflict.action"));
    }

    @Override
    protected void resolve(final Path file, final Comparison comparison, final TransferStatus status, final TransferAction action) throws BackgroundException {
        switch(comparison) {
            // An equal comparison is not a conflict, so the method leaves the switch without
            // throwing and without calling super.resolve.
            case equal:
                log.debug(String.format("Delete %s", file));
                break;
            default:
                if(TransferAction.skip.equals(action)) {
                    // Check metadata service if this error already has been reported previously
                    FileStatusService.Status error = new ErrorStatusService(metadata).getStatus(file);
                    // The file is already in error state and fs.sync.delete.conflict.fail.error is
                    // false (the usual case): return quietly, with no new notification, no
                    // placeholder and no cancellation. If the preference is true, execution
                    // continues to the steps below. Any other state also continues.
                    switch(error.getState()) {
                        case error:
                            if(!preferences.getBoolean("fs.sync.delete.conflict.fail.error")) {
                                log.warn(String.format("Skip conflict resolution for %s with error status %s", file, error));
                                return;
                            }
                    }
                    // The notification names the local mount path of the file's parent folder, as
                    // resolved by the mount resolver.
                    if(preferences.getBoolean("fs.sync.notification.conflict")) {
                        NotificationServiceFactory.get().notify(BookmarkNameProvider.toString(bookmark),
                            mount.resolve(file.getParent()).getAbsolute(),
                            LocaleFactory.localizedString("Sync Conflict", "Disk"),
                            file.getName(),
                            LocaleFactory.localizedString("Show", "Localizable"));
                    }
                    log.warn(String.format("Skip delete of file %s with sync conflict. Create new placeholder in cache with attributes %s", file, status.getRemote()));
                    // Add placeholder for new remote file
                    placeholder.placeholder(file, status.getRemote());
                    // Throwing cancels the delete for this file, and withFile attaches the file to
                    // the exception. The placeholder was written just before, so the cache shows
                    // the remote file again.
                    throw new SyncOperationCanceledException(String.format("Skip delete of file %s with sync conflict", file.getName())).withFile(file);
                }
                // Non-equal comparisons with any action other than skip go to the superclass
                // resolution.
                super.resolve(file, comparison, status, action);
        }
    }

    @Override
    public void complete(final Path file, final Local local, final TransferStatus status, final ProgressListener listener) {
        // Only the metadata key is removed, and super.complete is not called.
        metadata.delete(file, MetadataStorage.Key.metadata);
    }
}
