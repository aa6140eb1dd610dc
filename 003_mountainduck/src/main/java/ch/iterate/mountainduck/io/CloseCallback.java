/*
 * Single-method callback invoked after a stream closes, given the file, its transfer status, the
 * stream and whether it was read or written.
 */
package ch.iterate.mountainduck.io;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.iterate.mountainduck.fs.FilesystemCallbacks;

import java.io.Closeable;

public interface CloseCallback {

    /**
     * @param closeable Closed stream
     */
    void closed(Path file, TransferStatus status, Closeable closeable, FilesystemCallbacks.Mode mode) throws BackgroundException;
}
