/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.features;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.exception.BackgroundException;

import java.util.EnumSet;

/**
 * Unix file mode
 */
public interface UnixPermission {
    /**
     * @param status Permission to set
     */
    void setUnixPermission(Path file, ch.cyberduck.core.transfer.TransferStatus status) throws BackgroundException;

    /**
     * @return Default permission for a new file or folder in the folder, with the umask applied
     */
    Permission getDefault(Path parent, EnumSet<Path.Type> type);
}
