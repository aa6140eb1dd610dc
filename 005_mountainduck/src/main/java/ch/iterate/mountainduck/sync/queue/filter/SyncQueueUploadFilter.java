/*
 * Prepares local-to-remote uploads for the sync queue, on top of SyncQueueWriteFilter. prepare
 * rejects files whose length is unknown and cancels the upload when the local checksum equals the
 * remote one. It then wraps the status so each validation also consults an upload cancel callback
 * built from the write-in-progress status read at prepare time. apply first tries to resume a
 * partial upload when the configured action is resume or the file is in error state. Otherwise it
 * runs conflict detection if fs.sync.upload.conflict.detect is set. resolve lets equal comparisons
 * through, and complete may post an upload notification.
 */
package ch.iterate.mountainduck.sync.queue.filter;

import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.Cache;
import ch.cyberduck.core.DisabledProgressListener;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.ProgressListener;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.exception.LocalAccessDeniedException;
import ch.cyberduck.core.features.Upload;
import ch.cyberduck.core.features.Write;
import ch.cyberduck.core.io.Checksum;
import ch.cyberduck.core.io.ChecksumComputeFactory;
import ch.cyberduck.core.io.StreamCancelation;
import ch.cyberduck.core.notification.NotificationService;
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
import ch.iterate.mountainduck.sync.queue.SyncOperationCanceledException;
import ch.iterate.mountainduck.sync.status.ErrorStatusService;
import ch.iterate.mountainduck.sync.status.WriteInProgressStatusService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SyncQueueUploadFilter extends SyncQueueWriteFilter {

    private static final Logger log = LogManager.getLogger(SyncQueueUploadFilter.class.getName());

    private final Host bookmark;
    private final MetadataService<Path> metadata;
    private final MountResolver mount;
    private final PreferencesReader preferences;
    private final Session<?> session;
    private final CacheAttributesCallback setattr;
    /**
     * Fixed at construction and used only in apply, to decide whether to look for a partial
     * upload. The conflict action comes from action(file) instead.
     */
    private final TransferAction action;
    private final NotificationService notification
            = NotificationServiceFactory.get();

    public SyncQueueUploadFilter(final Session<?> session,
                                 final Cache<Path> caching,
                                 final MetadataService<Path> metadata,
                                 final MountResolver mount,
                                 final CachePlaceholderCallback placeholder,
                                 final CacheAttributesCallback setattr,
                                 final TransferAction action,
                                 final UploadFilterOptions options) {
        super(session, caching, metadata, placeholder, setattr, mount, options);
        this.bookmark = session.getHost();
        this.metadata = metadata;
        this.mount = mount;
        this.preferences = HostPreferencesFactory.get(session.getHost());
        this.session = session;
        this.setattr = setattr;
        this.action = action;
    }

    @Override
    public TransferStatus prepare(final Path file, final Local local,
                                  final TransferStatus parent,
                                  final ProgressListener progress) throws BackgroundException {
        // Default prepare
        final TransferStatus status = super.prepare(file, local, parent, progress);
        if(file.isFile()) {
            // A length of -1 is reported as access denied on the local file's absolute path.
            if(-1L == status.getLength()) {
                throw new LocalAccessDeniedException(local.getAbsolute());
            }

            // Skip upload when local checksum matches remote checksum
            if(status.isExists()) {
                // The local file is hashed only when a remote copy exists and carries a checksum.
                // It uses the remote checksum's algorithm, so the two values can be compared.
                if(status.getRemote().getChecksum() != Checksum.NONE) {
                    final Checksum checksum = ChecksumComputeFactory.get(status.getRemote().getChecksum().algorithm).compute(
                            local.getInputStream(), new TransferStatus());
                    log.debug(String.format("Calculated checksum %s for %s", checksum, local));
                    // On a match, cached attributes are set from the remote attributes and the
                    // upload is cancelled instead of sending the same contents again.
                    if(checksum.equals(status.getRemote().getChecksum())) {
                        log.warn(String.format("Cancel upload for file %s with equal checksum", file.getName()));
                        setattr.setattr(file, status.getRemote(), false);
                        throw new SyncOperationCanceledException(String.format("Cancel upload for file %s with equal checksum", file.getName())).withFile(file);
                    }
                }
            }
            // The write-in-progress status is read once here and passed to the callback together
            // with the file. The callback is then validated once before the transfer starts.
            final StreamCancelation cancel = new UploadMetadataQueueCancelCallback(metadata, file,
                    new WriteInProgressStatusService(metadata).getStatus(file));
            cancel.validate();
            // The returned copy also runs the callback on each validate until the status is
            // complete.
            return new TransferStatus(status) {
                @Override
                public void validate() throws ConnectionCanceledException {
                    super.validate();
                    if(!isComplete()) {
                        cancel.validate();
                    }
                }
            };
        }
        // Directories and other entries that are not files get the superclass status unchanged,
        // with no checksum or cancel checks.
        return status;
    }

    @Override
    public void apply(final Path file, final Local local, final TransferStatus status,
                      final ProgressListener listener) throws BackgroundException {
        final FileStatusService.Status error = new ErrorStatusService(metadata).getStatus(file);
        // A file in error state is handled like a resume: the Upload feature is asked for existing
        // data even when the configured action is not resume.
        if(action.equals(TransferAction.resume) || error.getState() == FileStatusService.SyncState.error) {
            log.debug(String.format("Find existing upload for file %s with status %s", file, error));
            final Upload upload = session.getFeature(Upload.class);
            final Write.Append append = upload.append(file, status);
            log.debug(String.format("Determined append status %s", append));
            // Example with a local length of 1000. An offset of 1000 marks the status complete
            // with nothing to send. An offset of 400 becomes an append of length 600 at offset
            // 400. An offset above 1000, or no append, falls through to conflict detection.
            if(append.append) {
                if(Long.valueOf(append.offset).equals(status.getLength())) {
                    status.setComplete();
                    return;
                }
                if(append.offset < status.getLength()) {
                    status.setAppend(true).setLength(status.getLength() - append.offset).setOffset(append.offset);
                    log.warn(String.format("Resume upload of %s with status %s", file, status));
                    // Resume if possible
                    return;
                }
            }
        }

        // Reached only when no resume returned above. With detection off, no conflict check runs
        // for the upload.
        if(preferences.getBoolean("fs.sync.upload.conflict.detect")) {
            super.apply(file, local, status, listener);
        }
    }

    @Override
    protected TransferAction action(final Path file) {
        final TransferAction action;
        // Files and directories read separate action keys, and the value is parsed on every call.
        if(file.isFile()) {
            action = TransferAction.forName(preferences.getProperty("fs.sync.upload.conflict.file.action"));
        }
        else {
            action = TransferAction.forName(preferences.getProperty("fs.sync.upload.conflict.directory.action"));
        }
        return action;
    }

    @Override
    protected void resolve(final Path file, final Comparison comparison, final TransferStatus status, final TransferAction action) throws BackgroundException {
        if(file.isFile()) {
            switch(comparison) {
                // An equal comparison returns without calling super.resolve and is logged as an
                // overwrite.
                case equal:
                    log.debug(String.format("Overwrite %s", file));
                    return;
                case unknown:
                    // An unknown comparison is ignored only when this preference is true.
                    // Otherwise it goes to super.resolve, like every other comparison and every
                    // directory.
                    if(preferences.getBoolean("fs.sync.upload.conflict.comparison.unknown.ignore")) {
                        log.warn(String.format("Overwrite %s for comparison %s", file, comparison));
                        return;
                    }
            }
        }
        super.resolve(file, comparison, status, action);
    }

    @Override
    public void complete(final Path file, final Local local, final TransferStatus status, final ProgressListener listener) throws BackgroundException {
        // Progress messages from the superclass go to a DisabledProgressListener; the listener
        // passed in is not used.
        super.complete(file, local, status, new DisabledProgressListener());
        // Notifies only for a complete status and only when fs.sync.notification.upload is true.
        // The path shown is the file's local mount path.
        if(status.isComplete() && preferences.getBoolean("fs.sync.notification.upload")) {
            notification.notify(BookmarkNameProvider.toString(bookmark),
                    mount.resolve(file).getAbsolute(),
                    LocaleFactory.localizedString("Upload complete", "Status"),
                    file.getName(),
                    LocaleFactory.localizedString("Show", "Localizable"));
        }
    }
}
