/*
 * Prepares the TransferStatus for an upload and applies pending attributes once it completes. open
 * derives the MIME type and whether the remote file exists, then fills permission, ACL, metadata,
 * encryption and storage class as UploadFilterOptions allow: remote values for existing files,
 * defaults otherwise. Timestamp and permission changes set while the file was open are kept as the
 * "set_modification_date" and "set_permissions" keys in the file's custom attributes. open moves
 * them into the status, and closed applies them after a complete upload. Both steps clear those
 * keys.
 */
package ch.iterate.mountainduck.io;

import ch.cyberduck.core.Acl;
import ch.cyberduck.core.Cache;
import ch.cyberduck.core.CachingFindFeature;
import ch.cyberduck.core.MappingMimeTypeService;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathCache;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.InteroperabilityException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.features.AclPermission;
import ch.cyberduck.core.features.Encryption;
import ch.cyberduck.core.features.Find;
import ch.cyberduck.core.features.Headers;
import ch.cyberduck.core.features.Redundancy;
import ch.cyberduck.core.features.Timestamp;
import ch.cyberduck.core.features.UnixPermission;
import ch.cyberduck.core.features.Versioning;
import ch.cyberduck.core.features.Write;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.shared.DefaultFindFeature;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.cyberduck.core.transfer.upload.UploadFilterOptions;
import ch.iterate.mountainduck.fs.FilesystemCache;
import ch.iterate.mountainduck.fs.FilesystemCallbacks;
import ch.iterate.mountainduck.fs.FilesystemFilenameBlacklist;
import ch.iterate.mountainduck.fs.TemporaryFileMarker;

import java.io.Closeable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Determine upload status for file and apply pending attributes when closed
 */
public class FilesystemUploadFilter implements CloseCallback {
    private static final Logger log = LogManager.getLogger(FilesystemUploadFilter.class.getName());

    /**
     * Used only as the lookup cache for the existence check in open.
     */
    private final FilesystemCache cache;
    private final TemporaryFileMarker temporary;
    private final Session<?> session;

    public FilesystemUploadFilter(final FilesystemCache cache,
                                  final TemporaryFileMarker temporary,
                                  final Session<?> session) {
        this.cache = cache;
        this.temporary = temporary;
        this.session = session;
    }

    public TransferStatus open(final Path file) throws BackgroundException {
        // The MIME type is mapped from the file name alone.
        final TransferStatus status = new TransferStatus().setMime(new MappingMimeTypeService().getMime(file.getName()));
        final CachingFindFeature find = new CachingFindFeature(session,
                FilesystemFilenameBlacklist.skipmove.contains(file) || temporary.contains(file) ? (Cache<Path>) PathCache.empty() : (Cache<Path>) cache,
                session.getFeature(Find.class, new DefaultFindFeature(session)));
        // Files matched by the skipmove blacklist and temporary files are looked up with an empty
        // cache, so the filesystem cache is not consulted for them.
        if(find.find(file)) {
            // With versioning enabled, the exists flag is set only in custom mode when saving the
            // previous revision returns false, and the remote attributes are not copied. Without
            // versioning, a found file is marked existing and its attributes become the remote
            // reference.
            if(HostPreferencesFactory.get(session.getHost()).getBoolean("versioning.enable")) {
                switch(session.getHost().getProtocol().getVersioningMode()) {
                    case custom:
                        final Versioning feature = session.getFeature(Versioning.class);
                        if(feature != null) {
                            if(feature.getConfiguration(file).isEnabled()) {
                                // Save previous revision
                                if(!feature.save(file)) {
                                    log.debug("Clear exist flag for file {}", file);
                                    // When save returns false, the upload treats the file as
                                    // existing.
                                    status.setExists(true);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            else {
                status.setExists(true);
                status.setRemote(file.attributes());
            }
        }
        final UploadFilterOptions options = new UploadFilterOptions(session.getHost());
        if(options.timestamp) {
            // A pending timestamp is moved into the status and its key removed, so it is taken up
            // only once.
            if(file.attributes().getCustom().containsKey("set_modification_date")) {
                status.setModified(file.attributes().getModificationDate());
                log.debug("Remove pending timestamp flag for file {}", file);
                file.attributes().getCustom().remove("set_modification_date");
            }
        }
        if(options.permissions) {
            // The precedence is: a pending explicit permission, then the existing remote
            // permission, then, for new files, the protocol default with umask when the
            // "queue.upload.permissions.default" preference is on.
            if(file.attributes().getCustom().containsKey("set_permissions")) {
                status.setPermission(file.attributes().getPermission());
                log.debug("Remove pending permission flag for file {}", file);
                file.attributes().getCustom().remove("set_permissions");
            }
            else {
                if(status.isExists()) {
                    status.setPermission(status.getRemote().getPermission());
                }
                else {
                    if(HostPreferencesFactory.get(session.getHost()).getBoolean("queue.upload.permissions.default")) {
                        // Add default permission with umask
                        final UnixPermission feature = session.getFeature(UnixPermission.class);
                        if(feature != null) {
                            status.setPermission(feature.getDefault(file.getParent(), file.getType()));
                        }
                    }
                }
            }
        }
        // ACL, metadata, encryption and storage class follow one pattern. An existing file uses
        // its remote value and falls back to the default on NotfoundException,
        // AccessDeniedException or InteroperabilityException; other failures propagate. A new file
        // gets the default.
        if(options.acl) {
            final AclPermission feature = session.getFeature(AclPermission.class);
            if(feature != null) {
                if(status.isExists()) {
                    // Read ACL from remote file
                    try {
                        status.setAcl(feature.getPermission(file));
                    }
                    catch(NotfoundException | AccessDeniedException | InteroperabilityException e) {
                        status.setAcl(feature.getDefault(file));
                    }
                }
                else {
                    // Default ACL for new file
                    status.setAcl(feature.getDefault(file));
                }
            }
        }
        // Metadata follows the same pattern, using the Headers feature when the session has one.
        if(options.metadata) {
            final Headers feature = session.getFeature(Headers.class);
            if(feature != null) {
                if(status.isExists()) {
                    // Read metadata from remote file
                    try {
                        status.setMetadata(feature.getMetadata(file));
                    }
                    catch(NotfoundException | AccessDeniedException | InteroperabilityException e) {
                        status.setMetadata(feature.getDefault(file));
                    }
                }
                else {
                    // Set default metadata
                    status.setMetadata(feature.getDefault(file));
                }
            }
        }
        // Encryption follows the same pattern.
        if(options.encryption) {
            final Encryption feature = session.getFeature(Encryption.class);
            if(feature != null) {
                if(status.isExists()) {
                    try {
                        status.setEncryption(feature.getEncryption(file));
                    }
                    catch(NotfoundException | AccessDeniedException | InteroperabilityException e) {
                        status.setEncryption(feature.getDefault(file));
                    }
                }
                else {
                    status.setEncryption(feature.getDefault(file));
                }
            }
        }
        // The storage class follows the same pattern.
        if(options.redundancy) {
            final Redundancy feature = session.getFeature(Redundancy.class);
            if(feature != null) {
                if(status.isExists()) {
                    try {
                        status.setStorageClass(feature.getClass(file));
                    }
                    catch(NotfoundException | AccessDeniedException | InteroperabilityException e) {
                        status.setStorageClass(feature.getDefault(file));
                    }
                }
                else {
                    status.setStorageClass(feature.getDefault(file));
                }
            }
        }
        log.debug("Determined status {} for file {}", status, file);
        return status;
    }

    @Override
    public void closed(final Path file, final TransferStatus status, final Closeable stream, final FilesystemCallbacks.Mode mode) throws BackgroundException {
        // Only complete uploads apply attributes. For an incomplete upload, nothing is applied and
        // the pending keys stay in place.
        if(status.isComplete()) {
            try {
                // A permission set while the file was open overrides whatever open put into the
                // status.
                if(file.attributes().getCustom().containsKey("set_permissions")) {
                    // Pending permission set earlier
                    log.debug("Found pending permission flag for file {}", file);
                    status.setPermission(file.attributes().getPermission());
                }
                // An empty permission means nothing to apply. Failures are logged and swallowed,
                // so the upload still counts as done.
                if(!Permission.EMPTY.equals(status.getPermission())) {
                    // Apply pending permission
                    final UnixPermission feature = session.getFeature(UnixPermission.class);
                    if(feature != null) {
                        log.debug("Apply permissions {} to {}", status.getPermission(), file);
                        try {
                            feature.setUnixPermission(file, status);
                        }
                        catch(BackgroundException e) {
                            log.warn(e.getMessage());
                        }
                    }
                    else {
                        log.warn("Unable to apply permissions {} to file {}", status.getPermission(), file);
                    }
                }
            }
            finally {
                // Reset permissions setting after upload
                log.debug("Remove pending permission flag for file {}", file);
                // The key is removed even when the permission step throws.
                file.attributes().getCustom().remove("set_permissions");
            }
            // An ACL is applied only when it is non-empty. There is no pending key for it, and
            // errors are only logged.
            if(!Acl.EMPTY.equals(status.getAcl())) {
                final AclPermission feature = session.getFeature(AclPermission.class);
                if(feature != null) {
                    log.debug("Apply ACL {} to {}", status.getAcl(), file);
                    try {
                        feature.setPermission(file, status);
                    }
                    catch(BackgroundException e) {
                        log.warn(e.getMessage());
                    }
                }
                else {
                    log.warn("Unable to apply ACL {} to file {}", status.getAcl(), file);
                }
            }
            try {
                // A pending date always wins. Otherwise, when the write feature sets the timestamp
                // as part of the upload, the modified value is cleared so no separate timestamp
                // call is made.
                if(file.attributes().getCustom().containsKey("set_modification_date")) {
                    // Pending timestamp set earlier
                    status.setModified(file.attributes().getModificationDate());
                }
                else {
                    if(session.getFeature(Write.class).features(file).contains(Write.Flags.timestamp)) {
                        // Skip timestamp when write feature supports setting it
                        status.setModified(null);
                    }
                }
                // The timestamp is set in a separate call only when a date remains and the
                // protocol offers a Timestamp feature.
                if(status.getModified() != null) {
                    final Timestamp feature = session.getFeature(Timestamp.class);
                    if(feature != null) {
                        try {
                            feature.setTimestamp(file, status);
                        }
                        catch(BackgroundException e) {
                            log.warn(e.getMessage());
                        }
                    }
                    else {
                        log.warn("Unable to apply modification date {} to file {}", status.getModified(), file);
                    }
                }
            }
            finally {
                // Reset timestamp setting after upload
                log.debug("Remove pending timestamp flag for file {}", file);
                // The key is removed even when applying the timestamp throws.
                file.attributes().getCustom().remove("set_modification_date");
            }
        }
    }
}
