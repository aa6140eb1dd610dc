/*
 * Connects a StatusOutputStream to a CloseCallback; in BufferedWriteStrategy, the chain it fires
 * performs the bulk post and the buffer cleanup once the upload stream is closed. The close flag
 * decides whether the callback runs, and the success flag decides which status it receives.
 */
package ch.iterate.mountainduck.io;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.io.StatusOutputStream;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.iterate.mountainduck.fs.FilesystemCallbacks;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.output.ProxyOutputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Notify callback when closing stream
 */
public class CallbackOutputStream extends ProxyOutputStream {
    /**
     * Output stream that flushes, closes and then notifies a callback once, passing the status
     * marked complete when both succeeded.
     */
    private static final Logger log = LogManager.getLogger(CallbackOutputStream.class.getName());

    private final CloseCallback callback;
    private final AtomicBoolean close = new AtomicBoolean();

    private final Path file;
    private final TransferStatus status;
    private final StatusOutputStream proxy;

    public CallbackOutputStream(final Path file, final TransferStatus status, final StatusOutputStream proxy,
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
            log.warn("Skip double close of stream {}", this);
            return;
        }
        // Stays false if flush or super.close throws, so the callback still runs but receives the
        // status unchanged.
        boolean success = false;
        try {
            // Flushing first means write failures surface here, before success is set.
            flush();
            super.close();
            success = true;
        }
        finally {
            try {
                // The status is marked complete only when the flush and close succeeded.
                callback.closed(file, success ? status.setComplete() : status, this, FilesystemCallbacks.Mode.write);
            }
            catch(BackgroundException e) {
                // A callback failure goes through handleIOException, which by default rethrows it
                // wrapped; because it is thrown from finally, it replaces any exception from flush
                // or close.
                handleIOException(new IOException(e));
            }
            close.set(true);
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SessionProxyOutputStream{");
        sb.append("proxy=").append(proxy);
        sb.append('}');
        return sb.toString();
    }
}
