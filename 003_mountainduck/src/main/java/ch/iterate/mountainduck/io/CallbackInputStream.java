/*
 * Input stream wrapper that closes the underlying stream and then notifies a close callback in
 * read mode, using a flag to skip repeated closes.
 */
package ch.iterate.mountainduck.io;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.iterate.mountainduck.fs.FilesystemCallbacks;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.input.ProxyInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CallbackInputStream extends ProxyInputStream {
    private static final Logger log = LogManager.getLogger(CallbackInputStream.class.getName());

    private final CloseCallback callback;
    /**
     * Set after the callback has run; later close calls return early and do not notify the
     * callback again.
     */
    private final AtomicBoolean close = new AtomicBoolean();

    private final Path file;
    private final TransferStatus status;
    private final InputStream proxy;

    public CallbackInputStream(final Path file, final TransferStatus status, final InputStream proxy,
                               final CloseCallback callback) {
        super(proxy);
        this.file = file;
        this.status = status;
        this.proxy = proxy;
        this.callback = callback;
    }

    @Override
    public void close() throws IOException {
        if(close.get()) {
            log.debug("Skip double close of stream {}", this);
            return;
        }
        try {
            super.close();
        }
        finally {
            // Runs in finally, so the callback is notified even when closing the underlying stream
            // throws.
            try {
                log.debug("Notify {}", callback);
                callback.closed(file, status, this, FilesystemCallbacks.Mode.read);
            }
            catch(BackgroundException e) {
                log.warn("Failure {} in close callback for file {}", e, file);
                // A callback failure is wrapped and passed to the commons-io handleIOException
                // hook, which by default rethrows it; an exception thrown here replaces any
                // exception from super.close.
                handleIOException(new IOException(e));
            }
            close.set(true);
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SessionProxyInputStream{");
        sb.append("proxy=").append(proxy);
        sb.append('}');
        return sb.toString();
    }
}
