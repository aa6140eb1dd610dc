/*
 * Clears the temporary marker of a file once its stream has closed, using the TemporaryFileMarker
 * given at construction.
 */
package ch.iterate.mountainduck.io;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.iterate.mountainduck.fs.FilesystemCallbacks;
import ch.iterate.mountainduck.fs.TemporaryFileMarker;

import java.io.Closeable;

public class TemporaryMarkerCloseCallback implements CloseCallback {

    private final TemporaryFileMarker temporary;

    public TemporaryMarkerCloseCallback(final TemporaryFileMarker temporary) {
        this.temporary = temporary;
    }

    @Override
    public void closed(final Path file, final TransferStatus status, final Closeable stream,
                       final FilesystemCallbacks.Mode mode) throws BackgroundException {
        // Only the path is used; status, stream and mode are ignored, so the marker is removed
        // whatever the outcome of the write.
        this.temporary.remove(file);
    }
}
