/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.nio;

import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.UnsupportedException;
import ch.cyberduck.core.features.UnixPermission;
import ch.cyberduck.core.transfer.TransferStatus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.EnumSet;

/**
 * File mode on the local disk
 */
public class LocalUnixPermissionFeature implements UnixPermission {

    /**
     * Bits removed from the mode of new files and folders
     */
    private static final int UMASK = 022;

    private final LocalSession session;

    public LocalUnixPermissionFeature(final LocalSession session) {
        this.session = session;
    }

    @Override
    public void setUnixPermission(final Path file, final TransferStatus status) throws BackgroundException {
        try {
            Files.setPosixFilePermissions(Paths.get(file.getAbsolute()), PosixModes.toPermissions(status.getPermission().getMode()));
        }
        catch(UnsupportedOperationException e) {
            throw new UnsupportedException(e.getMessage());
        }
        catch(IOException e) {
            throw new DefaultIOExceptionMappingService().map(e);
        }
    }

    @Override
    public Permission getDefault(final Path parent, final EnumSet<Path.Type> type) {
        if(type.contains(Path.Type.directory)) {
            return new Permission(0777 & ~UMASK);
        }
        return new Permission(0666 & ~UMASK);
    }
}
