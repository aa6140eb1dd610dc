/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.transfer.upload;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.MappingMimeTypeService;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.ProgressListener;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.features.AttributesFinder;
import ch.cyberduck.core.features.Find;
import ch.cyberduck.core.features.Timestamp;
import ch.cyberduck.core.features.UnixPermission;
import ch.cyberduck.core.features.Write;
import ch.cyberduck.core.nio.PosixModes;
import ch.cyberduck.core.transfer.TransferPathFilter;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.cyberduck.core.transfer.symlink.SymlinkResolver;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.text.MessageFormat;
import java.util.Set;

/**
 * Prepares uploads: whether the file exists on the server, its length, and the timestamp and
 * permission to set; applies them when the upload is complete.
 */
public abstract class AbstractUploadFilter implements TransferPathFilter {
    private static final Logger log = LogManager.getLogger(AbstractUploadFilter.class.getName());

    protected final SymlinkResolver<Local> symlinkResolver;
    protected final Session<?> session;
    protected final Find find;
    protected final AttributesFinder attribute;
    protected final UploadFilterOptions options;

    public AbstractUploadFilter(final SymlinkResolver<Local> symlinkResolver, final Session<?> session,
                                final Find find, final AttributesFinder attribute, final UploadFilterOptions options) {
        this.symlinkResolver = symlinkResolver;
        this.session = session;
        this.find = find;
        this.attribute = attribute;
        this.options = options;
    }

    /**
     * A missing local file gives false in this stub, whereas the core library's upload filter
     * throws a not-found exception.
     */
    @Override
    public boolean accept(final Path file, final Local local, final TransferStatus parent, final ProgressListener progress) throws BackgroundException {
        return local.exists();
    }

    /**
     * Only mime, existence, length, timestamp and permission are filled here; the acl, metadata,
     * encryption and redundancy options are ignored, whereas the core library's prepare sets them
     * on the status when enabled.
     */
    @Override
    public TransferStatus prepare(final Path file, final Local local, final TransferStatus parent, final ProgressListener progress) throws BackgroundException {
        progress.message(MessageFormat.format(LocaleFactory.localizedString("Prepare {0} ({1})", "Status"), file.getName(), "upload"));
        final TransferStatus status = new TransferStatus();
        if(file.isFile()) {
            status.setMime(new MappingMimeTypeService().getMime(file.getName()));
        }
        // Look for the file on the server only when the parent folder exists there
        if(parent.isExists()) {
            if(find.find(file)) {
                try {
                    status.setExists(true).setRemote(attribute.find(file));
                }
                catch(NotfoundException e) {
                    log.warn("File {} found but attributes missing", file);
                    status.setExists(false);
                }
            }
        }
        final java.nio.file.Path path = Paths.get(local.getAbsolute());
        if(file.isFile()) {
            try {
                status.setLength(Files.size(path));
            }
            catch(IOException e) {
                log.warn("Failure {} reading size of {}", e, local);
                status.setLength(-1L);
            }
        }
        if(options.timestamp) {
            status.setModified(local.attributes().getModificationDate());
            status.setCreated(local.attributes().getCreationDate());
        }
        if(options.permissions) {
            try {
                final Set<PosixFilePermission> posix = Files.getPosixFilePermissions(path, LinkOption.NOFOLLOW_LINKS);
                status.setPermission(new Permission(PosixModes.toMode(posix)));
            }
            catch(IOException | UnsupportedOperationException e) {
                log.warn("Failure {} reading permission of {}", e, local);
            }
        }
        return status;
    }

    @Override
    public void apply(final Path file, final Local local, final TransferStatus status, final ProgressListener progress) throws BackgroundException {
        //
    }

    @Override
    public void complete(final Path file, final Local local, final TransferStatus status, final ProgressListener progress) throws BackgroundException {
        if(!status.isComplete()) {
            return;
        }
        if(options.permissions && !Permission.EMPTY.equals(status.getPermission())) {
            final UnixPermission feature = session.getFeature(UnixPermission.class);
            if(null != feature) {
                feature.setUnixPermission(file, status);
            }
        }
        if(options.timestamp && null != status.getModified()) {
            final Write<?> write = session.getFeature(Write.class);
            if(null == write || !write.features(file).contains(Write.Flags.timestamp)) {
                final Timestamp feature = session.getFeature(Timestamp.class);
                if(null != feature) {
                    feature.setTimestamp(file, status);
                }
            }
        }
    }
}
