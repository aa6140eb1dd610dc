/*
 * Wraps another CloseCallback and forwards every closed notification to it with the same
 * arguments, so a subclass can override closed and still reach the wrapped callback through super.
 */
package ch.iterate.mountainduck.io;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.iterate.mountainduck.fs.FilesystemCallbacks;

import java.io.Closeable;

public class ProxyCloseCallback implements CloseCallback {

    private final CloseCallback proxy;

    public ProxyCloseCallback(final CloseCallback proxy) {
        this.proxy = proxy;
    }

    @Override
    public void closed(Path file, TransferStatus status, Closeable stream, FilesystemCallbacks.Mode mode)
            throws BackgroundException {
        this.proxy.closed(file, status, stream, mode);
    }
}
