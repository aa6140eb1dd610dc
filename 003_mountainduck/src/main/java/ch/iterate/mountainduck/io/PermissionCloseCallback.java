/*
 * Applies a file's permission on close when it is marked to. If the path's permission is not
 * Permission.EMPTY and its custom attributes hold the set_permissions key, a
 * FilesystemPermissionWorker runs on the pool and the call waits for it. UnsupportedException is
 * logged and swallowed, while other failures propagate. The key is removed in either case, so the
 * next close does not repeat the change.
 */
package ch.iterate.mountainduck.io;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.UnsupportedException;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.iterate.mountainduck.fs.FilesystemCallbacks;
import ch.iterate.mountainduck.fs.FilesystemOperations;
import ch.iterate.mountainduck.fs.FilesystemPermissionWorker;

import java.io.Closeable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Set UNIX mode to file
 */
public class PermissionCloseCallback implements CloseCallback {
    private static final Logger log = LogManager.getLogger(PermissionCloseCallback.class.getName());

    private final FilesystemOperations<?> fs;

    public PermissionCloseCallback(final FilesystemOperations<?> fs) {
        this.fs = fs;
    }

    @Override
    public void closed(final Path file, final TransferStatus status, final Closeable stream, final FilesystemCallbacks.Mode mode) throws BackgroundException {
        // Reference comparison with EMPTY; when this skip is taken the set_permissions key stays
        // on the attributes.
        if(Permission.EMPTY == file.attributes().getPermission()) {
            log.warn(String.format("Skip updating permissions for file %s", file));
            return;
        }
        if(file.attributes().getCustom().containsKey("set_permissions")) {
            try {
                fs.getPool().await(new FilesystemPermissionWorker(file, file.attributes().getPermission()));
            }
            catch(UnsupportedException e) {
                log.warn(String.format("Ignore failure %s", e));
            }
            finally {
                // Runs also when the worker throws, so a failed update is not retried on the next
                // close.
                file.attributes().getCustom().remove("set_permissions");
            }
        }
    }
}
