/*
 * When a stream on a file is closed, removes that file's temporary marker through a fresh
 * TemporaryFileMarker, ignoring the status, stream and mode passed in.
 */
package ch.iterate.mountainduck.io;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.iterate.mountainduck.fs.FilesystemCallbacks;
import ch.iterate.mountainduck.fs.TemporaryFileMarker;

import java.io.Closeable;

public class TemporaryFileMarkerCloseCallback implements CloseCallback {
    @Override
    public void closed(final Path file, final TransferStatus status, final Closeable stream, final FilesystemCallbacks.Mode mode) {
        new TemporaryFileMarker().remove(file);
    }
}
