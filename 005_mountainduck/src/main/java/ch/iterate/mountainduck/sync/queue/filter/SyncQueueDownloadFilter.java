/*
 * Prepares remote-to-cache downloads for the sync queue, on top of OverwriteFilter. accept skips
 * files whose cached copy compares equal to the remote attributes. prepare sends the transfer into
 * a temporary file in the cache directory and keeps the real destination in the status display
 * name. It also installs a cancel check that combines the caller's cancelation with pending write,
 * delete or rename operations for the file. complete reads that destination back, updates cached
 * attributes, materializes the cache copy and clears the placeholder flag. When the transfer did
 * not finish, complete deletes the leftover local file instead.
 */
package ch.iterate.mountainduck.sync.queue.filter;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.Cache;
import ch.cyberduck.core.CachingAttributesFinderFeature;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.ProgressListener;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.features.AttributesFinder;
import ch.cyberduck.core.io.StreamCancelation;
import ch.cyberduck.core.notification.NotificationService;
import ch.cyberduck.core.notification.NotificationServiceFactory;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.preferences.PreferencesReader;
import ch.cyberduck.core.shared.DefaultAttributesFinderFeature;
import ch.cyberduck.core.synchronization.ComparisonService;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.cyberduck.core.transfer.download.DownloadFilterOptions;
import ch.cyberduck.core.transfer.download.OverwriteFilter;
import ch.cyberduck.core.transfer.symlink.DisabledDownloadSymlinkResolver;
import ch.iterate.mountainduck.fs.MountResolver;
import ch.iterate.mountainduck.service.CacheDirectoryTemporaryFileService;
import ch.iterate.mountainduck.sync.cache.CacheAddCallback;
import ch.iterate.mountainduck.sync.cache.CacheAttributesCallback;
import ch.iterate.mountainduck.sync.conflict.MetadataConflictResolutionStrategy;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;
import ch.iterate.mountainduck.sync.queue.ChainedStreamCancelation;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Prepare download for synchronization queue
 */
public class SyncQueueDownloadFilter extends OverwriteFilter {
    private static final Logger log = LogManager.getLogger(SyncQueueDownloadFilter.class.getName());

    private final Host bookmark;
    private final MetadataService<Path> metadata;
    private final CacheAttributesCallback setattr;
    private final CacheAddCallback add;
    private final MountResolver mount;
    private final PreferencesReader preferences;
    private final StreamCancelation cancel;
    private final MetadataConflictResolutionStrategy conflict;
    private final NotificationService notification
            = NotificationServiceFactory.get();

    public SyncQueueDownloadFilter(final Session<?> session,
                                   final Cache<Path> caching,
                                   final MetadataService<Path> metadata,
                                   final CacheAddCallback add,
                                   final CacheAttributesCallback setattr,
                                   final MountResolver mount,
                                   final DownloadFilterOptions options,
                                   final StreamCancelation cancel) {
        // Symlinks are not resolved. Remote attributes are looked up through the cache before the
        // session's own AttributesFinder, or before the default finder when the session has none.
        super(new DisabledDownloadSymlinkResolver(), session, new CachingAttributesFinderFeature(session, caching,
                session.getFeature(AttributesFinder.class, new DefaultAttributesFinderFeature(session))), options);
        this.bookmark = session.getHost();
        this.metadata = metadata;
        this.add = add;
        this.setattr = setattr;
        this.mount = mount;
        this.preferences = HostPreferencesFactory.get(session.getHost());
        this.cancel = cancel;
        // Compares cached contents with remote attributes, using the protocol's ComparisonService
        // together with the stored metadata.
        this.conflict = new MetadataConflictResolutionStrategy(
                session.getFeature(ComparisonService.class), metadata);
    }

    @Override
    public boolean accept(final Path file, final Local local,
                          final TransferStatus parent, final ProgressListener progress) throws BackgroundException {
        // Files not yet materialized in the cache skip the comparison and are accepted.
        if(add.isMaterialized(file, local)) {
            // Compare cached contents with remote attributes
            final PathAttributes remote = attribute.find(file);
            // Any result other than equal leaves the switch, and the file is accepted for
            // download.
            switch(conflict.resolve(AbstractPath.Type.file, file, remote)) {
                case equal:
                    log.info(String.format("Skip download of %s with contents in cache up to date", file));
                    // The cached contents are up to date, so the placeholder flag no longer
                    // applies and is cleared, even though nothing is transferred.
                    metadata.delete(file, MetadataStorage.Key.placeholder);
                    return false;
            }
        }
        return true;
    }

    @Override
    public TransferStatus prepare(final Path file, final Local local,
                                  final TransferStatus parent, final ProgressListener progress) throws BackgroundException {
        // The transfer writes to this temporary file rather than to local, so a partial download
        // does not land at the final destination.
        final Local temporary = new CacheDirectoryTemporaryFileService().create(file);
        log.debug(String.format("Download %s to temporary location in %s", file, temporary));
        // This local variable shadows the field. this.cancel is the cancelation passed to the
        // constructor, and it is chained here with a per-file check for pending queue operations.
        final StreamCancelation cancel = new ChainedStreamCancelation(
                this.cancel, new DownloadMetadataQueueCancelCallback(metadata, file));
        // Validated once before the transfer starts, so a conflict that is already pending aborts
        // before any bytes are moved.
        cancel.validate();
        // Default prepare
        return new TransferStatus(super.prepare(file, temporary, parent, progress)) {
            // validate is overridden so that every check made during the transfer also runs the
            // chained cancelation, but only until the status is marked complete.
            @Override
            public void validate() throws ConnectionCanceledException {
                super.validate();
                if(!isComplete()) {
                    cancel.validate();
                }
            }
        }
                .setRename(temporary)
                // Final destination
                .setDisplayname(local);
    }

    @Override
    public void complete(final Path file, final Local local, final TransferStatus status, final ProgressListener listener) throws BackgroundException {
        // A segment status returns here, so cache and metadata updates happen only for a status
        // that is not a single segment.
        if(status.isSegment()) {
            // No update for individual segments
            log.debug(String.format("Skip completion for single segment %s", status));
            return;
        }
        // Recover the final display name
        final Local destination = status.getDisplayname().local;
        // Copy from temporary file
        super.complete(file, local, status.setDisplayname((Local) null), listener);
        if(status.isComplete()) {
            log.debug(String.format("Move %s to %s with status %s", local, destination, status));
            final PathAttributes attributes = status.getRemote();
            log.debug(String.format("Update metadata for %s after download", file));
            // Cached attributes are updated from the remote attributes. The download notification
            // appears only when setattr returns false and fs.sync.notification.download is true.
            if(!setattr.setattr(file, attributes, true)) {
                if(preferences.getBoolean("fs.sync.notification.download")) {
                    notification.notify(BookmarkNameProvider.toString(bookmark),
                            mount.resolve(file).getAbsolute(),
                            LocaleFactory.localizedString("Download complete", "Status"),
                            file.getName(),
                            LocaleFactory.localizedString("Show", "Localizable"));
                }
            }
            // Hands the downloaded file local and the final destination to the cache add callback.
            // The placeholder flag is removed only after this step.
            add.materialize(file, local, destination);
            log.debug(String.format("Remove placeholder flag for file %s", file));
            metadata.delete(file, MetadataStorage.Key.placeholder);
        } else {
            // For an incomplete transfer, the leftover file at local is deleted if present, and
            // metadata and the placeholder flag are left unchanged.
            if(local.exists()) {
                local.delete();
            }
        }
    }
}
