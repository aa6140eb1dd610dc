/*
 * Composite close callback that calls each registered callback in order, logging and skipping any
 * BackgroundException so that one failure does not stop the others.
 */
package ch.iterate.mountainduck.io;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.iterate.mountainduck.fs.FilesystemCallbacks;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CloseCallbackChain implements CloseCallback {
    private static final Logger log = LogManager.getLogger(CloseCallbackChain.class.getName());

    private final List<CloseCallback> chain;

    public CloseCallbackChain(final CloseCallback... chain) {
        // Copied into an ArrayList because Arrays.asList has a fixed size and add must be able to
        // append.
        this.chain = new ArrayList<>(Arrays.asList(chain));
    }

    @Override
    public void closed(final Path file, final TransferStatus status, final Closeable stream, final FilesystemCallbacks.Mode mode) throws BackgroundException {
        // Only BackgroundException is caught; an unchecked exception from a callback leaves the
        // loop, and the later callbacks are not called. An empty chain does nothing.
        for(CloseCallback proxy : chain) {
            try {
                proxy.closed(file, status, stream, mode);
            }
            catch(BackgroundException e) {
                // Ignore failure in chain
                log.warn("Ignore failure {} in close callback {} for file {}", e, proxy, file);
            }
        }
    }

    public void add(final CloseCallback callback) {
        chain.add(callback);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CloseCallbackChain{");
        sb.append("chain=").append(chain);
        sb.append('}');
        return sb.toString();
    }
}
