/*
 * Close callback that returns the session a stream was using to the filesystem's session pool once
 * that stream is closed.
 */
package ch.iterate.mountainduck.io;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.iterate.mountainduck.fs.FilesystemCallbacks;
import ch.iterate.mountainduck.fs.FilesystemOperations;

import java.io.Closeable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Unlock session when each stream is closed in order to allow parallel access to underlying session
 */
public class SessionReleaseCloseCallback implements CloseCallback {
    private static final Logger log = LogManager.getLogger(SessionReleaseCloseCallback.class.getName());

    private final FilesystemOperations<?> fs;
    private final Session<?> session;

    public SessionReleaseCloseCallback(final FilesystemOperations<?> fs, final Session<?> session) {
        this.fs = fs;
        this.session = session;
    }

    @Override
    public void closed(final Path file, final TransferStatus status, final Closeable stream, final FilesystemCallbacks.Mode mode) throws BackgroundException {
        log.debug("Release stream {}", stream);
        // The session given at construction is released whatever the file, status or mode, so each
        // instance is bound to one stream's session; SequentialWriteStrategy creates a new one for
        // every stream it opens.
        fs.getPool().release(session);
    }
}
