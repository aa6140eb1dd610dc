/*
 * Converts a remote Path and its sync status into an InternalFileProviderItem. The item carries
 * identifiers, name, content type, dates, size, version, child count, upload and download state
 * with errors, filesystem flags, capabilities, decorations, and the context-menu actions kept in
 * its user info. The public and protected overloads fill in whichever of container identifier,
 * item identifier and status the caller lacks, using the fileid mapper and the status service, and
 * all of them end in the private four-argument method. Item versions come from hashing the
 * metadata stored for an identifier. The static helpers map a classified failure to an
 * NSFileProviderError.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.binding.foundation.NSArray;
import ch.cyberduck.binding.foundation.NSDate;
import ch.cyberduck.binding.foundation.NSDictionary;
import ch.cyberduck.binding.foundation.NSMutableDictionary;
import ch.cyberduck.binding.foundation.NSNumber;
import ch.cyberduck.core.Factory;
import ch.cyberduck.core.FeatureFactory;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.MappingMimeTypeService;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.CustomActions;
import ch.cyberduck.core.features.Share;
import ch.cyberduck.core.features.UnixPermission;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.preferences.PreferencesReader;
import ch.cyberduck.core.synchronization.ComparisonService;
import ch.cyberduck.core.synchronization.DefaultComparisonService;
import ch.cyberduck.core.threading.DefaultFailureDiagnostics;
import ch.cyberduck.core.threading.FailureDiagnostics;
import ch.cyberduck.core.vault.VaultRegistry;
import ch.cyberduck.ui.browser.DefaultBrowserFilter;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.fs.FileidMapper;
import ch.iterate.mountainduck.fs.FilenameMatchPathPredicate;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.FilesystemOperations;
import ch.iterate.mountainduck.fs.FilesystemPreflight;
import ch.iterate.mountainduck.fs.MountResolver;
import ch.iterate.mountainduck.fs.WorkdirRetrieval;
import ch.iterate.mountainduck.fs.badge.FileOverlayIconService;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.option.SelectiveSyncOption;
import ch.iterate.mountainduck.sync.queue.Operation;
import ch.iterate.mountainduck.sync.queue.SerializableOperation;
import ch.iterate.mountainduck.sync.queue.SerializableOperationException;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultFileProviderItemConverter implements FileProviderItemConverter {
    private static final Logger log = LogManager.getLogger(DefaultFileProviderItemConverter.class.getName());

    /**
     * Computed once when the class loads, so every item with an unknown modification date reports
     * the same fixed date on every conversion instead of a new "now" each time.
     */
    private static final NSDate STATIC_TIMESTAMP = toDate(System.currentTimeMillis());

    /**
     * Per-host preferences. They decide which context-menu actions appear in an item's user info
     * and whether vault handling runs.
     */
    private final PreferencesReader preferences;

    private final Host bookmark;
    private final FilesystemOperations<String> operations;
    private final FeatureFactory features;
    private final VaultRegistry vaults;
    private final FileStatusService status;
    private final FileOverlayIconService badge;
    private final MountResolver mount;
    private final WorkdirRetrieval workdir;
    private final MetadataService<String> metadata;
    private final FileidMapper<String> fileid;
    private final SelectiveSyncOption sync;
    /**
     * Two hashers over the same attributes: comparison is the protocol's own feature and gives the
     * content hash, while attributes is a protocol-default service and gives the metadata hash.
     */
    private final ComparisonService comparison;
    private final ComparisonService attributes;
    /**
     * Only a bookmark whose read-only flag is exactly Boolean.TRUE gives readonly; a null or false
     * flag gives readwrite, and readwrite is what lets the write, move and delete checks run
     * below.
     */
    private final Filesystem.Options options;
    private final FileProviderWorkingSet workingset;
    /**
     * Capability checkers built from the feature factory. They are passed to
     * FilesystemPreflight.preflight, and what it yields is ORed into flags and capabilities.
     */
    private final FilesystemPreflight.ReadCapability read;
    private final FilesystemPreflight.ListCapability list;
    private final FilesystemPreflight.WriteCapability write;
    private final FilesystemPreflight.TouchCapability touch;
    private final FilesystemPreflight.MoveCapability move;
    private final FilesystemPreflight.DeleteCapability delete;
    private final FilesystemPreflight.DirectoryCapability directory;

    /**
     * Per-instance helpers: filter decides the hidden flag, diagnostics classifies sync failures,
     * and types maps file names to MIME types for content types.
     */
    private final DefaultBrowserFilter filter = new DefaultBrowserFilter();
    private final DefaultFailureDiagnostics diagnostics = new DefaultFailureDiagnostics();
    private final MappingMimeTypeService types = new MappingMimeTypeService();

    public DefaultFileProviderItemConverter(final FilesystemOperations<String> operations,
                                            final SelectiveSyncOption sync,
                                            final MountResolver mount,
                                            final MetadataService<String> metadata,
                                            final FileidMapper<String> fileid,
                                            final FileProviderWorkingSet workingset
    ) {
        // A single operations object serves as host source, feature factory, status service, badge
        // service and workdir source, so these fields all refer to the same instance.
        this.bookmark = operations.getHost();
        this.preferences = HostPreferencesFactory.get(bookmark);
        this.operations = operations;
        this.features = operations;
        this.vaults = operations.getVaultRegistry();
        this.status = operations;
        this.badge = operations;
        this.mount = mount;
        this.workdir = operations;
        this.metadata = metadata;
        this.fileid = fileid;
        this.sync = sync;
        this.workingset = workingset;
        // The content hash uses the protocol-specific comparison feature taken from operations.
        // The metadata hash below uses a DefaultComparisonService for the bookmark's protocol.
        this.comparison = features.getFeature(ComparisonService.class);
        this.attributes = new DefaultComparisonService(bookmark.getProtocol());
        this.options = Boolean.TRUE.equals(bookmark.getReadonly()) ? Filesystem.Options.readonly : Filesystem.Options.readwrite;

        this.read = new FilesystemPreflight.ReadCapability(features);
        this.list = new FilesystemPreflight.ListCapability(features);
        this.write = new FilesystemPreflight.WriteCapability(features);
        this.touch = new FilesystemPreflight.TouchCapability(features);
        this.move = new FilesystemPreflight.MoveCapability(features);
        this.delete = new FilesystemPreflight.DeleteCapability(features);
        this.directory = new FilesystemPreflight.DirectoryCapability(features);
    }

    /**
     * Anything that is not a plain file is hashed as a directory. The identifier is looked up or
     * created through the fileid mapper, so calling this for a path never seen before also
     * registers it.
     */
    public NSFileProviderItemVersion toFileProviderVersion(final Path file) {
        return this.toFileProviderVersion(file.isFile() ? Path.Type.file : Path.Type.directory,
                fileid.getOrCreate(file));
    }

    /**
     * The version is built from the metadata stored under the identifier, not from the attributes
     * on the Path.
     */
    public NSFileProviderItemVersion toFileProviderVersion(final Path.Type type, final String itemIdentifier) {
        return this.toFileProviderVersion(type, metadata.getMetadata(itemIdentifier));
    }

    /**
     * Two hashes of the same attributes. For example, a content hash of 17 and a metadata hash of
     * 42 give the version ("17", "42").
     */
    public NSFileProviderItemVersion toFileProviderVersion(final Path.Type type, final PathAttributes attr) {
        return this.toFileProviderVersion(comparison.hashCode(type, attr), attributes.hashCode(type, attr));
    }

    /**
     * Uses one hash as both content and metadata version, so any change shows up as a change to
     * both.
     */
    public NSFileProviderItemVersion toFileProviderVersion(final int contentHash) {
        return this.toFileProviderVersion(contentHash, contentHash);
    }

    /**
     * The provider compares versions as strings, so each int hash is converted with
     * String.valueOf; a hash of -5 becomes "-5".
     */
    public NSFileProviderItemVersion toFileProviderVersion(final int contentHash, final int metadataHash) {
        return NSFileProviderItemVersion.itemVersion(String.valueOf(contentHash), String.valueOf(metadataHash));
    }

    @Override
    public FileProviderFilesystemDelegate.InternalFileProviderItem toFileProviderItem(final Path file) {
        // Assume default item and container
        return this.toFileProviderItem(file,
                fileid.getOrCreate(file.getParent()),
                fileid.getOrCreate(file));
    }

    /**
     * Keeps the caller's item identifier and derives the container identifier from the parent
     * path.
     */
    protected FileProviderFilesystemDelegate.InternalFileProviderItem toFileProviderItem(final Path file, final String itemIdentifier) {
        return this.toFileProviderItem(file, fileid.getOrCreate(file.getParent()), itemIdentifier);
    }

    /**
     * Recomputes the status with the recursive flag, so a directory's status can reflect its
     * contents.
     */
    protected FileProviderFilesystemDelegate.InternalFileProviderItem toFileProviderItem(final Path file, final String containerItemIdentifier, final String itemIdentifier) {
        return this.toFileProviderItem(file,
                containerItemIdentifier, itemIdentifier,
                status.getStatus(file, EnumSet.of(FileStatusService.Status.Flags.recursive)));
    }

    /**
     * Builds an error status from one failed operation. The failure is wrapped in a
     * SerializableOperationException that carries the operation, the mount-resolved local path and
     * the original BackgroundException, so the error arm below can report it.
     */
    protected FileProviderFilesystemDelegate.InternalFileProviderItem toFileProviderItem(final Operation operation, final Path file,
                                                                                       final String itemIdentifier, final BackgroundException failure) {
        return this.toFileProviderItem(file,
                fileid.getOrCreate(file.getParent()), itemIdentifier,
                new FileStatusService.Status(FileStatusService.SyncState.error,
                        new SerializableOperationException(new SerializableOperation(operation, mount.resolve(file), file), failure)));
    }

    /**
     * Uses a status the caller already has, and looks up both identifiers from the parent and the
     * file.
     */
    protected FileProviderFilesystemDelegate.InternalFileProviderItem toFileProviderItem(final Path file,
                                                                                       final FileStatusService.Status syncstate) {
        return this.toFileProviderItem(file,
                fileid.getOrCreate(file.getParent()), fileid.getOrCreate(file),
                syncstate
        );
    }

    protected FileProviderFilesystemDelegate.InternalFileProviderItem toFileProviderItem(final Path file,
                                                                                       final String itemIdentifier,
                                                                                       final FileStatusService.Status syncstate) {
        return this.toFileProviderItem(file, fileid.getOrCreate(file.getParent()), itemIdentifier, syncstate);
    }

    /**
     * The common path for every overload. Its steps are independent except that the creation date
     * can reuse the modification date already set, and the switches on the sync state decide both
     * the transfer flags and which actions are offered.
     */
    private FileProviderFilesystemDelegate.InternalFileProviderItem toFileProviderItem(final Path file,
                                                                                     final String containerItemIdentifier,
                                                                                     final String itemIdentifier,
                                                                                     final FileStatusService.Status syncstate) {
        log.debug("Return item identifier {} for {}", itemIdentifier, file);
        // The working directory is reported under the platform's root container identifier
        // whatever identifier was passed in, so the system sees the mount root as its root item.
        final FileProviderFilesystemDelegate.InternalFileProviderItem item = FileProviderFilesystemDelegate.InternalFileProviderItem.create(
                new FilenameMatchPathPredicate(file).test(workdir.getWorkdir()) ? "NSFileProviderRootContainerItemIdentifier" : itemIdentifier);
        // A server-side display name, when present, takes the place of the path name as the shown
        // file name.
        if(null != file.attributes().getDisplayname()) {
            item.setFilename(file.attributes().getDisplayname());
        }
        else {
            item.setFilename(file.getName());
        }
        // For a symlink the target is resolved through the mount, so the item points at the local
        // absolute path and not the remote one.
        if(file.isSymbolicLink()) {
            item.setContentType(NSFileProviderItem.UTType.UTTypeSymbolicLink);
            item.setSymlinkTargetPath(mount.resolve(file.getSymlinkTarget()).getAbsolute());
        }
        else if(file.isDirectory()) {
            // A directory shows as a package only if its extension maps to a declared
            // (non-dynamic) type that conforms to package. A blank extension, an unknown or
            // dynamic type, or a type that is not a package all give a plain folder.
            final String extension = file.getExtension();
            if(StringUtils.isNotBlank(extension)) {
                final NSFileProviderItem.UTType type = NSFileProviderItem.UTType.createWithFilenameExtension(extension);
                if(null != type && !type.isDynamic()) {
                    if(type.conformsToType(NSFileProviderItem.UTType.UTTypePackage)) {
                        item.setContentType(type);
                    }
                    else {
                        item.setContentType(NSFileProviderItem.UTType.UTTypeFolder);
                    }
                }
                else {
                    item.setContentType(NSFileProviderItem.UTType.UTTypeFolder);
                }
            }
            else {
                item.setContentType(NSFileProviderItem.UTType.UTTypeFolder);
            }
        }
        else {
            // Files get their content type from the MIME type guessed from the file name.
            item.setContentType(NSFileProviderItem.UTType.createWithMimeType(types.getMime(file.getName())));
        }
        // The root item gets no parent. A direct child of the working directory gets the root
        // container identifier as its parent, and deeper items get the container identifier passed
        // in.
        if(!new FilenameMatchPathPredicate(file).test(workdir.getWorkdir())) {
            item.setParentItemIdentifier(new FilenameMatchPathPredicate(file.getParent()).test(workdir.getWorkdir()) ?
                    "NSFileProviderRootContainerItemIdentifier" : containerItemIdentifier
            );
        }
        // -1 marks an unknown date. Without the fallback, toDate would return null and the item
        // would have no modification date.
        if(-1 == file.attributes().getModificationDate()) {
            // Use static timestamp
            log.debug("Unknown modification date for {}", file);
            item.setContentModificationDate(STATIC_TIMESTAMP);
        }
        else {
            item.setContentModificationDate(toDate(file.attributes().getModificationDate()));
        }
        // The fallback copies whatever modification date was just set, which may itself be the
        // static timestamp.
        if(-1 == file.attributes().getCreationDate()) {
            // Use modification date
            log.trace("Unknown creation date for {}", file);
            item.setCreationDate(item.contentModificationDate());
        }
        else {
            item.setCreationDate(toDate(file.attributes().getCreationDate()));
        }
        // No fallback here: an accessed date of -1 makes toDate return null, so the last-used date
        // is left null.
        item.setLastUsedDate(toDate(file.attributes().getAccessedDate()));
        // Size is only reported when known; -1 leaves the document size unset and does not report
        // zero.
        if(file.attributes().getSize() != -1L) {
            item.setDocumentSize(NSNumber.numberWithDouble(file.attributes().getSize()));
        }
        // The version comes from stored metadata for the identifier, so two calls for the same
        // identifier agree even when the Path objects carry different attributes.
        final NSFileProviderItemVersion version = this.toFileProviderVersion(file.isFile() ? Path.Type.file : Path.Type.directory, itemIdentifier);
        log.debug("Determined version {} for {} with identifier {}", version, file, itemIdentifier);
        item.setItemVersion(version);
        // A directory's child count is the number of entries the working set holds for this
        // identifier. It is not a server listing, so a folder that has not been enumerated can
        // report 0.
        if(file.isDirectory()) {
            item.setChildItemCount(NSNumber.numberWithInt(workingset.list(itemIdentifier).size()));
        }
        else {
            item.setChildItemCount(NSNumber.numberWithInt(0));
        }
        // Maps the sync state to the transfer flags. States with no arm here, such as remote,
        // leave the flags untouched.
        switch(syncstate.getState()) {
            case local:
                item.setUploaded(false);
                item.setUploading(false);
                item.setDownloaded(true);
                break;
            // inprogress only marks uploading; the downloaded flag stays unset.
            case inprogress:
                item.setUploaded(false);
                item.setUploading(true);
                break;
            // A placeholder exists on the server but its content is not local.
            case placeholder:
                item.setUploaded(true);
                item.setDownloaded(false);
                break;
            case synced:
                item.setUploaded(true);
                item.setDownloaded(true);
                break;
            case error:
                // Only the first failure that diagnostics does not classify as skip is applied,
                // because the inner break leaves the loop after one iteration. If every failure is
                // a skip, no error is set.
                final Set<SerializableOperationException> exceptions = syncstate.getExceptions();
                for(SerializableOperationException failure : exceptions) {
                    log.warn("Handle failure {} for {}", failure, file);
                    // The continue inside this switch moves on to the next failure, not out of the
                    // switch.
                    final FailureDiagnostics.Type type = diagnostics.determine(failure);
                    switch(type) {
                        case skip:
                            continue;
                    }
                    // The failed operation's kind decides which side gets the error. Kinds other
                    // than write and read set nothing, but they still end the loop.
                    switch(failure.getOperation().getOperation()) {
                        // A failed write keeps the content marked downloaded and marked uploading,
                        // and attaches the mapped error as an upload error.
                        case write:
                            item.setDownloaded(true);
                            switch(syncstate.getState()) {
                                case local:
                                    item.setUploaded(false);
                                    break;
                                default:
                                    item.setUploaded(true);
                                    break;
                            }
                            item.setUploading(true);
                            item.setUploadingError(DefaultFileProviderItemConverter.toFileProviderError(failure));
                            break;
                        // A failed read marks the content not downloaded but present remotely, and
                        // attaches the mapped error as a download error.
                        case read:
                            item.setDownloaded(false);
                            item.setUploaded(true);
                            item.setDownloadingError(DefaultFileProviderItemConverter.toFileProviderError(failure));
                            break;
                    }
                    // Handle first failure only
                    break;
                }
        }
        // Each offered context-menu action is stored as "action.<name>" mapped to true. The
        // extension reads these keys to decide which menu entries to show.
        final NSMutableDictionary userInfo = NSMutableDictionary.dictionary();
        // Items covered by selective sync can be evicted, and the others can be materialized. Both
        // actions depend on the same preference.
        if(sync.include(file)) {
            if(preferences.getBoolean("nativity.contextmenu.sync.enable")) {
                userInfo.setObjectForKey(NSNumber.numberWithBoolean(true), String.format("action.%s", "evict"));
            }
        }
        else {
            if(preferences.getBoolean("nativity.contextmenu.sync.enable")) {
                userInfo.setObjectForKey(NSNumber.numberWithBoolean(true), String.format("action.%s", "materialize"));
            }
        }
        // Operations that are allowed to be performed on this item
        int capabilities = 0;
        // Allow evicting synced items
        switch(syncstate.getState()) {
            // With the state synced, capabilities starts from 0x40; in every other state it starts
            // from 0.
            case synced:
                capabilities |= 0x40;
                break;
        }
        // Filesystem state of this item
        int flags = 0;
        // For a file, the flag value comes from the read check with argument 2. The executable bit
        // 1 is added only when the protocol supports Unix permissions and the permission reports
        // executable.
        if(file.isFile()) {
            flags |= FilesystemPreflight.preflight(file, read, 2).intValue();
            if(null != features.getFeature(UnixPermission.class)) {
                final Permission permission = file.attributes().getPermission();
                if(permission.isExecutable()) {
                    flags |= 1;
                }
            }
            // The same read checker is asked again with a different argument for the capability
            // mask, so flags and capabilities each get their own bit.
            capabilities |= FilesystemPreflight.preflight(file, read, 1).intValue();
        }
        else if(file.isDirectory()) {
            // Directories are checked with the list capability instead of read, using argument 3
            // for flags and 1 for capabilities.
            flags |= FilesystemPreflight.preflight(file, list, 3).intValue();
            capabilities |= FilesystemPreflight.preflight(file, list, 1).intValue();
        }
        // In a read-only mount no write-related flags or capabilities are added, so the item is
        // only readable.
        if(Filesystem.Options.readwrite == options) {
            if(file.isFile()) {
                flags |= FilesystemPreflight.preflight(file, write, 4).intValue();
            }
            else {
                flags |= FilesystemPreflight.preflight(file, touch, 4).intValue();
                flags |= FilesystemPreflight.preflight(file, directory, 4).intValue();
            }
            // The write flags above are set before this lock check. A file locked on the server by
            // another holder still has its filesystem flags, but gets no write, move or delete
            // capabilities.
            if(null != file.attributes().getLockId() && null == operations.getLock(file)) {
                // Locked on server but lock not held by this connection
                log.warn("File {} locked on server with {}", file, file.attributes().getLockId());
            }
            else {
                // Not locked or lock held by this connection
                if(file.isFile()) {
                    capabilities |= FilesystemPreflight.preflight(file, write, 2).intValue();
                }
                else if(file.isDirectory()) {
                    capabilities |= FilesystemPreflight.preflight(file, touch, 2).intValue();
                }
                // Move and delete apply to files and directories alike, and are only added when
                // the item is not locked by another holder.
                capabilities |= FilesystemPreflight.preflight(file, move, 12).intValue();
                capabilities |= FilesystemPreflight.preflight(file, delete, 32).intValue();
            }
        }
        // Items the browser filter rejects get flag 8 ORed in, whatever their type.
        if(!filter.accept(file)) {
            // Hidden file
            flags |= 8;
        }
        // Set this item’s file system flags
        item.setFileSystemFlags(flags);
        // Set this item’s capabilities
        item.setCapabilities(capabilities);
        // The file’s associated badges and decorations
        final Set<String> decorations = new HashSet<>();
        // Check file type
        if(file.isFile()) {
            // Add matching custom attributes by properties
            if(!decorations.addAll(file.attributes().getCustom().keySet().stream().map(property -> String.format("%s.fileprovider.%s", preferences.getProperty("application.identifier"), property)).collect(
                    Collectors.toSet()))) {
                // addAll returns false only when nothing was added, i.e. the file has no custom
                // attributes. Only then can a lock id add the "locked" decoration, so
                // custom-attribute decorations take priority over it. A custom key "tag" becomes
                // "<application.identifier>.fileprovider.tag".
                if(StringUtils.isNotBlank(file.attributes().getLockId())) {
                    decorations.add(String.format("%s.fileprovider.%s", preferences.getProperty("application.identifier"), "locked"));
                }
            }
        }
        // Check cryptomator vault
        if(preferences.getBoolean("cryptomator.enable")) {
            // A directory already registered as a vault offers lockvault and gets the vault
            // decoration without any status lookup.
            if(file.isDirectory()) {
                if(vaults.contains(file, false)) {
                    if(preferences.getBoolean("nativity.contextmenu.cryptomator.lock.enable")) {
                        userInfo.setObjectForKey(NSNumber.numberWithBoolean(true), String.format("action.%s", "lockvault"));
                    }
                    decorations.add(String.format("%s.fileprovider.%s", preferences.getProperty("application.identifier"), Path.Type.vault));
                }
                else {
                    // Otherwise the directory's vault state is read from the sync status of the
                    // masterkey file expected inside it.
                    final String filename = HostPreferencesFactory.get(bookmark).getProperty("cryptomator.vault.masterkey.filename");
                    switch(status.getStatus(new Path(file, filename, EnumSet.of(Path.Type.file))).getState()) {
                        // A masterkey that is only remote means no vault is found here.
                        // createvault is offered only if the directory is also not inside a vault
                        // per contains(file, true).
                        case remote:
                            if(!vaults.contains(file, true) && preferences.getBoolean("nativity.contextmenu.cryptomator.create.enable")) {
                                userInfo.setObjectForKey(NSNumber.numberWithBoolean(true), String.format("action.%s", "createvault"));
                            }
                            break;
                        // Any state other than remote counts as a vault present, so the directory
                        // offers unlockvault and gets the vault decoration.
                        default:
                            log.debug("Found vault key file {} in {}", filename, file);
                            if(preferences.getBoolean("nativity.contextmenu.cryptomator.unlock.enable")) {
                                userInfo.setObjectForKey(NSNumber.numberWithBoolean(true), String.format("action.%s", "unlockvault"));
                            }
                            decorations.add(String.format("%s.fileprovider.%s", preferences.getProperty("application.identifier"), Path.Type.vault));
                            break;
                    }
                }
            }
            if(file.isFile()) {
                final String filename = HostPreferencesFactory.get(bookmark).getProperty("cryptomator.vault.masterkey.filename");
                // Invalidating the parent makes its vault state be worked out again the next time
                // it is read.
                if(filename.equals(file.getName())) {
                    // Vault masterkey file changed
                    operations.invalidate(file.getParent());
                }
            }
        }
        // Decorations for shared folders and volumes
        if(file.isDirectory()) {
            // Shared or volume decorations are added only to directories under the working
            // directory that have no decoration yet. Shared is checked first, and volume is tried
            // only when the shared filter added nothing.
            if(file.isChild(workdir.getWorkdir())) {
                if(decorations.isEmpty()) {
                    if(!decorations.addAll(file.getType().stream().filter(type -> type == Path.Type.shared)
                            .map(type -> String.format("%s.fileprovider.%s", preferences.getProperty("application.identifier"), type)).collect(Collectors.toSet()))) {
                        decorations.addAll(file.getType().stream().filter(type -> type == Path.Type.volume)
                                .map(type -> String.format("%s.fileprovider.%s", preferences.getProperty("application.identifier"), type)).collect(Collectors.toSet()));
                    }
                }
            }
        }
        // The overlay badge comes from the badge service for this status. Its name becomes a
        // decoration, e.g. a badge named synced gives
        // "<application.identifier>.fileprovider.synced".
        if(file.isChild(workdir.getWorkdir())) {
            final FileOverlayIconService.Badge decoration = badge.getBadge(file, syncstate);
            log.debug("Set badge {} for {}", decoration, file);
            decorations.add(String.format("%s.fileprovider.%s", preferences.getProperty("application.identifier"), decoration.name()));
            log.debug("Set decorations {} for {}", decorations, file);
        }
        // Decorations are only set when there is at least one; an empty set leaves the item's
        // decorations unset.
        if(!decorations.isEmpty()) {
            item.setDecorations(NSArray.arrayWithObjects(decorations.toArray(new String[0])));
        }
        // Other actions
        if(preferences.getBoolean("nativity.contextmenu.reload.enable")) {
            // Reload, terminal and bookmark actions depend only on preferences and protocol, not
            // on the sync state.
            userInfo.setObjectForKey(NSNumber.numberWithBoolean(true), String.format("action.%s", "reload"));
        }
        if(preferences.getBoolean("nativity.contextmenu.terminal.enable")) {
            // Terminal is offered only when the bookmark's protocol type is sftp.
            switch(bookmark.getProtocol().getType()) {
                case sftp:
                    userInfo.setObjectForKey(NSNumber.numberWithBoolean(true), String.format("action.%s", "terminal"));
                    break;
            }
        }
        if(preferences.getBoolean("nativity.contextmenu.bookmark.enable")) {
            userInfo.setObjectForKey(NSNumber.numberWithBoolean(true), String.format("action.%s", "bookmark"));
        }
        // Server-dependent actions are offered only in remote, placeholder or synced states. Items
        // in local, in-progress or error states get none of them.
        switch(syncstate.getState()) {
            case remote:
            case placeholder:
            case synced:
                if(preferences.getBoolean("nativity.contextmenu.share.enable")) {
                    // Share actions need both the preference and a Share feature from the
                    // protocol. Each direction is added only if the feature supports it for this
                    // file.
                    final Share<?, ?> share = features.getFeature(Share.class);
                    if(share != null) {
                        if(share.isSupported(file, Share.Type.upload)) {
                            userInfo.setObjectForKey(NSNumber.numberWithBoolean(true), String.format("action.%s", "uploadshare"));
                        }
                        if(share.isSupported(file, Share.Type.download)) {
                            userInfo.setObjectForKey(NSNumber.numberWithBoolean(true), String.format("action.%s", "downloadshare"));
                        }
                    }
                }
                if(preferences.getBoolean("nativity.contextmenu.info.enable")) {
                    userInfo.setObjectForKey(NSNumber.numberWithBoolean(true), String.format("action.%s", "info"));
                }
                if(preferences.getBoolean("nativity.contextmenu.restore.enable")) {
                    userInfo.setObjectForKey(NSNumber.numberWithBoolean(true), String.format("action.%s", "restore"));
                }
                if(preferences.getBoolean("nativity.contextmenu.versions.enable")) {
                    userInfo.setObjectForKey(NSNumber.numberWithBoolean(true), String.format("action.%s", "versions"));
                }
                if(preferences.getBoolean("nativity.contextmenu.url.enable")) {
                    userInfo.setObjectForKey(NSNumber.numberWithBoolean(true), String.format("action.%s", "copyurl"));
                    userInfo.setObjectForKey(NSNumber.numberWithBoolean(true), String.format("action.%s", "openurl"));
                }
                // Custom actions come from the protocol's CustomActions feature, and each action's
                // name becomes its key, e.g. a "foo" action becomes "action.foo".
                if(preferences.getBoolean("nativity.contextmenu.customaction.enable")) {
                    final CustomActions actions = features.getFeature(CustomActions.class);
                    if(null != actions) {
                        for(final CustomActions.Action action : actions.list(file)) {
                            userInfo.setObjectForKey(NSNumber.numberWithBoolean(true), String.format("action.%s", action.name()));
                        }
                    }
                }
                break;
        }
        // Retry is offered only for items in the error state.
        switch(syncstate.getState()) {
            case error:
                if(preferences.getBoolean("nativity.contextmenu.retry.enable")) {
                    userInfo.setObjectForKey(NSNumber.numberWithBoolean(true), String.format("action.%s", "retry"));
                }
                break;
        }
        // Set after every branch above has added its keys, so the item gets the full action set.
        item.setUserInfo(userInfo);
        // Keep content of synced items downloaded
        if(sync.include(file)) {
            // The policy depends only on selective-sync inclusion, not on the current sync state.
            item.setContentPolicy(3);
        }
        else {
            item.setContentPolicy(0);
        }
        log.debug("Return item {} for {}", item, file);
        return item;
    }

    /**
     * Converts milliseconds since 1970 to an NSDate. -1 gives null, so callers that need a date
     * substitute their own value.
     */
    private static NSDate toDate(long timestamp) {
        if(-1 == timestamp) {
            return null;
        }
        // Divides by 1000d so milliseconds are kept as a fraction: 1500 ms becomes 1.5 seconds.
        return NSDate.dateWithTimeIntervalSince1970(timestamp / 1000d);
    }

    /**
     * Maps using the type stored on the exception, which is separate from the
     * diagnostics.determine call made in the error arm, and turns the exception into the error's
     * user info.
     */
    public static NSFileProviderError toFileProviderError(final SerializableOperationException failure) {
        return toFileProviderError(failure.getType(), FileProviderErrorMapper.toUserInfo(failure));
    }

    /**
     * Types other than skip, network, login and quota fall to the default and map to
     * CannotSynchronize.
     */
    public static NSFileProviderError toFileProviderError(final FailureDiagnostics.Type type, final NSDictionary userInfo) {
        switch(type) {
            case skip:
                // Different error code on macOS 12 and earlier
                if(Factory.Platform.osversion.matches("(10|11|12)\\..*")) {
                    // The regular expression must match the whole version string, so "12.6" takes
                    // this branch while "13.0" or "14.1" falls through to ExcludedFromSync.
                    return NSFileProviderError.errorWithCode(NSFileProviderError.NSFileProviderErrorCannotSynchronize, userInfo);
                }
                return NSFileProviderError.errorWithCode(NSFileProviderError.NSFileProviderErrorExcludedFromSync, userInfo);
            // Each remaining type maps to one fixed error code, and the caller's user info is
            // passed on unchanged.
            case network:
                return NSFileProviderError.errorWithCode(NSFileProviderError.NSFileProviderErrorServerUnreachable, userInfo);
            case login:
                return NSFileProviderError.errorWithCode(NSFileProviderError.NSFileProviderErrorNotAuthenticated, userInfo);
            case quota:
                return NSFileProviderError.errorWithCode(NSFileProviderError.NSFileProviderErrorInsufficientQuota, userInfo);
            default:
                return NSFileProviderError.errorWithCode(NSFileProviderError.NSFileProviderErrorCannotSynchronize, userInfo);
        }
    }
}
