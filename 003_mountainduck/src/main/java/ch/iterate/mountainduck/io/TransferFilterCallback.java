/*
 * Hands each closed file to the transfer path filter's complete step with a progress listener that
 * discards messages, so the filter's completion handling runs when the stream closes.
 */
package ch.iterate.mountainduck.io;

import ch.cyberduck.core.DisabledProgressListener;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.transfer.TransferPathFilter;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.iterate.mountainduck.fs.FilesystemCallbacks;

import java.io.Closeable;

public class TransferFilterCallback implements CloseCallback {

    private final TransferPathFilter filter;

    public TransferFilterCallback(final TransferPathFilter filter) {
        this.filter = filter;
    }

    @Override
    public void closed(final Path file, final TransferStatus status, final Closeable stream, final FilesystemCallbacks.Mode mode) throws BackgroundException {
        // Passes null as the local file; the stream and mode are not used.
        filter.complete(file, null, status, new DisabledProgressListener());
    }
}
