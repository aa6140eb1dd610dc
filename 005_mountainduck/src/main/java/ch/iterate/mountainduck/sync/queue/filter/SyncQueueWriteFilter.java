/*
 * Prepares, resolves conflicts for, and finishes uploads of local files in a sync queue. `prepare`
 * builds the `TransferStatus` from the base upload filter and then overlays timestamps,
 * permissions and a lock id read from the metadata service. `apply` runs a metadata-aware conflict
 * comparison for targets that already exist remotely, and hands the result with the action chosen
 * by the subclass to `resolve`. `resolve` cancels, renames the remote original aside or overwrites
 * it. `complete` pushes the remote attributes of a finished upload into the cache through the
 * attributes callback. Existence and attribute lookups during the transfer go through the cache
 * given to the constructor.
 */
package ch.iterate.mountainduck.sync.queue.filter;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.Cache;
import ch.cyberduck.core.CachingAttributesFinderFeature;
import ch.cyberduck.core.CachingFindFeature;
import ch.cyberduck.core.DefaultPathAttributes;
import ch.cyberduck.core.DisabledConnectionCallback;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.PathNormalizer;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.ProgressListener;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.UserDateFormatterFactory;
import ch.cyberduck.core.date.AbstractUserDateFormatter;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.LocalAccessDeniedException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.features.AttributesFinder;
import ch.cyberduck.core.features.Delete;
import ch.cyberduck.core.features.Find;
import ch.cyberduck.core.features.Lock;
import ch.cyberduck.core.features.Move;
import ch.cyberduck.core.features.Timestamp;
import ch.cyberduck.core.notification.NotificationServiceFactory;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.preferences.PreferencesReader;
import ch.cyberduck.core.shared.DefaultAttributesFinderFeature;
import ch.cyberduck.core.shared.DefaultFindFeature;
import ch.cyberduck.core.synchronization.Comparison;
import ch.cyberduck.core.synchronization.ComparisonService;
import ch.cyberduck.core.transfer.TransferAction;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.cyberduck.core.transfer.symlink.DisabledUploadSymlinkResolver;
import ch.cyberduck.core.transfer.upload.AbstractUploadFilter;
import ch.cyberduck.core.transfer.upload.UploadFilterOptions;
import ch.iterate.mountainduck.fs.MountResolver;
import ch.iterate.mountainduck.sync.cache.CacheAttributesCallback;
import ch.iterate.mountainduck.sync.cache.CachePlaceholderCallback;
import ch.iterate.mountainduck.sync.conflict.MetadataConflictResolutionStrategy;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;
import ch.iterate.mountainduck.sync.queue.MetadataLockQueueCallback;
import ch.iterate.mountainduck.sync.queue.SyncOperationDirectoryConflictException;
import ch.iterate.mountainduck.sync.queue.SyncOperationFileConflictException;

import com.dd.plist.NSDictionary;

import java.text.MessageFormat;
import java.util.Optional;
import java.util.TimeZone;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Subclasses supply only the conflict policy through `action`, and may override `resolve`.
 */
public abstract class SyncQueueWriteFilter extends AbstractUploadFilter {
    private static final Logger log = LogManager.getLogger(SyncQueueWriteFilter.class.getName());

    private final Host bookmark;
    private final Session<?> session;
    private final CachePlaceholderCallback placeholder;
    private final CacheAttributesCallback setattr;
    private final MountResolver mount;
    private final MetadataService<Path> metadata;

    private final PreferencesReader preferences;
    private final UploadFilterOptions options;

    public SyncQueueWriteFilter(final Session<?> session, final Cache<Path> caching,
                                final MetadataService<Path> metadata, final CachePlaceholderCallback placeholder,
                                final CacheAttributesCallback setattr, final MountResolver mount, final UploadFilterOptions options) {
        // Find and attribute lookups are wrapped in caching decorators over the given cache,
        // falling back to default implementations when the session lacks a native feature. The
        // inherited `find` used in the rename loop of `resolve` is this caching finder.
        super(new DisabledUploadSymlinkResolver(), session,
                new CachingFindFeature(session, caching, session.getFeature(Find.class, new DefaultFindFeature(session))),
                new CachingAttributesFinderFeature(session, caching,
                        session.getFeature(AttributesFinder.class, new DefaultAttributesFinderFeature(session))),
                options);
        this.bookmark = session.getHost();
        this.metadata = metadata;
        this.session = session;
        this.placeholder = placeholder;
        this.setattr = setattr;
        this.mount = mount;
        // Preferences are read per host, so the boolean flags checked below can differ between
        // bookmarks.
        this.preferences = HostPreferencesFactory.get(session.getHost());
        this.options = options;
    }

    public boolean accept(final Path file, final Local local, final TransferStatus parent, final ProgressListener progress) throws BackgroundException {
        // A missing local file raises an error instead of returning false, so it fails the item
        // rather than being skipped quietly; any existing local file is accepted.
        if(!local.exists()) {
            throw new LocalAccessDeniedException(local.getAbsolute());
        }
        return true;
    }

    @Override
    public TransferStatus prepare(final Path file, final Local local, final TransferStatus parent, final ProgressListener progress) throws BackgroundException {
        // The region is carried over from the remote path's own attributes.
        final TransferStatus status = super.prepare(file, local, parent, progress).setRegion(file.attributes().getRegion());
        if(file.isFile()) {
            // The length to upload is the local file size.
            status.setLength(local.attributes().getSize());
            // A remote entry flagged as duplicate is treated as absent, so `apply` skips conflict
            // resolution for it and the upload proceeds as for a new file.
            if(status.getRemote().isDuplicate()) {
                log.warn(String.format("Existing file %s marked as duplicate", file));
                status.setExists(false);
            }
        }
        if(options.timestamp) {
            // Apply timestamps from metadata if set
            if(metadata.read(file, MetadataStorage.Key.creationdate) != null) {
                // A stored creation date overrides whatever the base filter set, and a zero value
                // from the base filter is replaced by null, meaning unset. The modification date
                // below follows the same rule.
                status.setCreated(MetadataStorage.Key.creationdate.toTimestamp(metadata.read(file, MetadataStorage.Key.creationdate)));
            }
            else if(0L == status.getCreated()) {
                status.setCreated(null);
            }
            if(metadata.read(file, MetadataStorage.Key.modificationdate) != null) {
                status.setModified(MetadataStorage.Key.modificationdate.toTimestamp(metadata.read(file, MetadataStorage.Key.modificationdate)));
            }
            else if(0L == status.getModified()) {
                status.setModified(null);
            }
        }
        if(options.permissions) {
            // Apply permission from metadata if set
            if(metadata.read(file, MetadataStorage.Key.permission) != null) {
                // Stored permissions win; otherwise new files get `Permission.EMPTY` unless the
                // default-permissions preference is on, and existing files keep what the base
                // filter set.
                status.setPermission(MetadataStorage.Key.permission.toPermission(metadata.read(file, MetadataStorage.Key.permission)));
            }
            else if(!status.isExists() && !preferences.getBoolean("queue.upload.permissions.default")) {
                status.setPermission(Permission.EMPTY);
            }
        }
        // Apply file lock from metadata service
        if(null != session.getFeature(Lock.class)) {
            // The lock id is read from metadata only when the session supports locking at all.
            status.setLockId(new MetadataLockQueueCallback(metadata).getLock(file));
        }
        return status;
    }

    @Override
    public void apply(final Path file, final Local local, final TransferStatus status, final ProgressListener listener) throws BackgroundException {
        // Conflict handling runs only after the base filter and only when the target still counts
        // as existing, so duplicates cleared in `prepare` never reach it.
        super.apply(file, local, status, listener);
        if(status.isExists()) {
            log.debug(String.format("Resolve action for existing file %s", file));
            // Anything that is not a file is compared as a directory.
            final Comparison comparison = new MetadataConflictResolutionStrategy(session.getFeature(ComparisonService.class), metadata).resolve(
                    file.isFile() ? AbstractPath.Type.file : AbstractPath.Type.directory, file, status.getRemote()
            );
            log.debug(String.format("Comparison result %s for %s", comparison, file));
            final TransferAction action = this.action(file);
            log.debug(String.format("Determine action for file %s with strategy %s", file, action));
            this.resolve(file, comparison, status, action);
        }
    }

    /**
     * Action to take in conflict
     */
    protected abstract TransferAction action(final Path file);

    /**
     * Resolve file using rename
     */
    protected void resolve(final Path file, final Comparison comparison, final TransferStatus status, final TransferAction action) throws BackgroundException {
        // Any action other than cancel or renameexisting falls through to the overwrite branch at
        // the end.
        log.warn("Sync conflict for {}", file);
        if(TransferAction.cancel.equals(action)) {
            log.warn(String.format("Cancel sync for existing file %s", file));
            // Before aborting the item, the cached attributes are reset to the remote state, so
            // the local view reflects the server copy that won.
            setattr.setattr(file, status.getRemote(), false);
            if(file.isDirectory()) {
                throw new SyncOperationDirectoryConflictException().withFile(file);
            }
            throw new SyncOperationFileConflictException().withFile(file);
        }
        if(TransferAction.renameexisting.equals(action)) {
            if(preferences.getBoolean("fs.sync.notification.conflict")) {
                // The notification names the bookmark and the local mount path of the file, with
                // localized title and button text.
                NotificationServiceFactory.get().notify(BookmarkNameProvider.toString(bookmark),
                        mount.resolve(file).getAbsolute(),
                        LocaleFactory.localizedString("Sync Conflict", "Disk"),
                        file.getName(),
                        LocaleFactory.localizedString("Show", "Localizable")
                );
            }
            // Move the original file on the service
            final Move move = session.getFeature(Move.class);
            Path rename;
            // Each pass formats the current time, so the proposal changes only once the formatted
            // time changes. A collision therefore keeps the loop running until the clock reaches a
            // new formatted value for which `find` reports no entry.
            do {
                final TimeZone timezone = session.getHost().getTimezone();
                final AbstractUserDateFormatter formatter = timezone == null ? UserDateFormatterFactory.get() : UserDateFormatterFactory.get(timezone.getID());
                // The rename pattern receives the base name without extension, the date with '/'
                // and ':' replaced by '-' so it is valid in a name, and ".ext" or an empty string.
                // For "report.pdf" the arguments are "report", the date and ".pdf"; for "notes"
                // the third is empty.
                final String proposal = MessageFormat.format(preferences.getProperty("queue.upload.file.rename.format"),
                        FilenameUtils.removeExtension(PathNormalizer.name(file.getName())),
                        formatter.getMediumFormat(System.currentTimeMillis(), false).replace('/', '-').replace(':', '-'),
                        StringUtils.isNotBlank(file.getExtension()) ? String.format(".%s", file.getExtension()) : StringUtils.EMPTY);
                rename = new Path(file.getParent(), proposal, file.getType());
            }
            while(find.find(rename));
            // A directory that cannot be moved recursively is left in place. Its cache is reset
            // and it is marked with a placeholder in metadata before the conflict aborts the item.
            if(file.isDirectory() && !move.isRecursive(file, rename)) {
                log.warn(String.format("Skip rename of existing directory %s", file));
                setattr.setattr(file, status.getRemote(),false);
                // Put placeholder on directory
                metadata.write(file, MetadataStorage.Key.placeholder, new NSDictionary());
                throw new SyncOperationDirectoryConflictException().withFile(file);
            }
            // Move remote file before transfer
            log.info(String.format("Rename existing file %s to %s", file, rename));
            // If moving is unsupported, only a warning is logged, and the upload then writes onto
            // the existing remote file.
            if(move.isSupported(file, Optional.of(rename))) {
                // The move gets a copy of the status marked as not existing, with delete and
                // connection prompts disabled.
                final Path target = move.move(file, rename, new TransferStatus(status)
                        .setExists(false), new Delete.DisabledCallback(), new DisabledConnectionCallback());
                // Reset exists flag
                log.debug(String.format("Clear exist flag for file %s", file));
                // With exists cleared, the following upload creates a new file at the original
                // path.
                status.setExists(false);
                // Reset display name as metadata is copied
                final PathAttributes attributes = status.getRemote().setDisplayname(null);
                // Add placeholder for renamed file
                placeholder.placeholder(target, attributes);
            }
            else {
                log.warn(String.format("Rename not supported for file %s", file));
            }
        }
        else {
            // Overwrite is the outcome for every action not handled above.
            log.warn(String.format("Overwrite %s regardless of sync conflict", file));
        }
    }

    @Override
    public void complete(final Path file, final Local local, final TransferStatus status, final ProgressListener listener) throws BackgroundException {
        // Metadata is updated only for completed transfers; incomplete ones leave the cache
        // untouched.
        super.complete(file, local, status, listener);
        if(status.isComplete()) {
            // Apply attributes from upload response
            PathAttributes attr;
            if(file.isFile()) {
                log.debug(String.format("Retrieve remote attributes %s from write response", status.getResponse()));
                // Files use the attributes returned by the write; directories use their own path
                // attributes.
                attr = status.getResponse();
            }
            else {
                attr = file.attributes();
            }
            if(PathAttributes.EMPTY.equals(attr)) {
                log.warn(String.format("Retrieve missing remote attributes for file %s uploaded", file));
                try {
                    // This lookup asks the session's finder directly rather than the caching
                    // finder built in the constructor.
                    attr = session.getFeature(AttributesFinder.class).find(file);
                }
                catch(NotfoundException e) {
                    log.warn(String.format("Failure %s finding file %s after upload", e, file));
                    // Create partial attributes from transfer status
                    setattr.setattr(file, this.toAttributes(file, status), true);
                    if(preferences.getBoolean("queue.upload.complete.notfound.ignore")) {
                        // Ignore failure reading file attributes
                        return;
                    }
                    throw e;
                }
            }
            log.debug(String.format("Set metadata %s for %s after write operation", attr, file));
            try {
                // Losing the file between upload and this update is only logged, not treated as a
                // failure.
                this.setattr.setattr(file, attr, false);
            }
            catch(NotfoundException e) {
                log.warn(String.format("Ignore failure %s setting metadata for file %s after upload", e, file));
            }
        }
        else {
            log.warn(String.format("Skip updating metadata for %s for incomplete upload", file));
        }
    }

    /**
     * Update remote attributes using transfer status
     */
    private PathAttributes toAttributes(final Path file, final TransferStatus status) {
        // The size comes from the status length, which `prepare` set to the local file size for
        // files.
        final PathAttributes attr = new DefaultPathAttributes(file.attributes());
        attr.setSize(status.getLength());
        if(null == session.getFeature(Timestamp.class)) {
            log.warn(String.format("Skip setting timestamp in metadata for %s", file));
        }
        else {
            // The modification date is copied only when the session supports timestamps and the
            // status holds one; `prepare` may have cleared it to null.
            if(null != status.getModified()) {
                attr.setModificationDate(status.getModified());
            }
        }
        return attr;
    }
}
