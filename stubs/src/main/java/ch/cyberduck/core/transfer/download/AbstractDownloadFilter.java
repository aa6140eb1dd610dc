/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.transfer.download;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.ProgressListener;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.AttributesFinder;
import ch.cyberduck.core.nio.PosixModes;
import ch.cyberduck.core.transfer.TransferPathFilter;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.cyberduck.core.transfer.symlink.SymlinkResolver;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.text.MessageFormat;

/**
 * Prepares downloads: whether the local file exists, the length from the attributes on the
 * server; applies the modification date and permission when the download is complete.
 */
public abstract class AbstractDownloadFilter implements TransferPathFilter {
    private static final Logger log = LogManager.getLogger(AbstractDownloadFilter.class.getName());

    protected final SymlinkResolver<Path> symlinkResolver;
    protected final Session<?> session;
    protected final AttributesFinder attribute;
    protected final DownloadFilterOptions options;

    public AbstractDownloadFilter(final SymlinkResolver<Path> symlinkResolver, final Session<?> session,
                                  final AttributesFinder attribute, final DownloadFilterOptions options) {
        this.symlinkResolver = symlinkResolver;
        this.session = session;
        this.attribute = attribute;
        this.options = options;
    }

    /**
     * accept always returns true in this stub, whereas the core library's download filter throws
     * when the local volume is missing.
     */
    @Override
    public boolean accept(final Path file, final Local local, final TransferStatus parent, final ProgressListener progress) throws BackgroundException {
        return true;
    }

    @Override
    public TransferStatus prepare(final Path file, final Local local, final TransferStatus parent, final ProgressListener progress) throws BackgroundException {
        progress.message(MessageFormat.format(LocaleFactory.localizedString("Prepare {0} ({1})", "Status"), file.getName(), "download"));
        final TransferStatus status = new TransferStatus();
        if(null != local) {
            status.setExists(local.exists());
        }
        final PathAttributes attributes = attribute.find(file);
        status.setRemote(attributes);
        if(file.isFile()) {
            status.setLength(attributes.getSize());
        }
        if(options.timestamp && -1L != attributes.getModificationDate()) {
            status.setModified(attributes.getModificationDate());
        }
        if(options.permissions) {
            status.setPermission(attributes.getPermission());
        }
        return status;
    }

    /**
     * This stub leaves apply empty, whereas the core library's download filter prepares the local
     * file here before the transfer.
     */
    @Override
    public void apply(final Path file, final Local local, final TransferStatus status, final ProgressListener progress) throws BackgroundException {
        //
    }

    /**
     * Only the timestamp and permission are applied here, whereas the core library's complete also
     * verifies the checksum when that option is on.
     */
    @Override
    public void complete(final Path file, final Local local, final TransferStatus status, final ProgressListener progress) throws BackgroundException {
        if(!status.isComplete() || null == local) {
            return;
        }
        final java.nio.file.Path path = Paths.get(local.getAbsolute());
        if(!Files.exists(path)) {
            return;
        }
        if(options.timestamp && null != status.getModified()) {
            try {
                Files.setLastModifiedTime(path, FileTime.fromMillis(status.getModified()));
            }
            catch(IOException e) {
                log.warn("Failure {} setting modification date of {}", e, local);
            }
        }
        if(options.permissions && !Permission.EMPTY.equals(status.getPermission())) {
            try {
                Files.setPosixFilePermissions(path, PosixModes.toPermissions(status.getPermission().getMode()));
            }
            catch(IOException | IllegalArgumentException | UnsupportedOperationException e) {
                log.warn("Failure {} setting permission of {}", e, local);
            }
        }
    }
}
