/*
 * Wraps a status stream so that each write advances a shared Marker, and forwards status queries
 * to the wrapped stream. Closing closes the marker before the wrapped stream.
 */
package ch.iterate.mountainduck.io;

import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.io.StatusOutputStream;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MarkerOutputStream extends StatusOutputStream {
    private static final Logger log = LogManager.getLogger(MarkerOutputStream.class.getName());

    private final Marker marker;

    private final StatusOutputStream proxy;

    public MarkerOutputStream(final StatusOutputStream proxy, final Marker marker) {
        super(proxy);
        this.marker = marker;
        this.proxy = proxy;
    }

    /**
     * Moves the marker forward by n. Unlike MarkerInputStream, there is no end-of-stream value to
     * filter out.
     */
    protected void afterWrite(final int n) {
        marker.increment(n);
    }

    @Override
    public void close() throws IOException {
        log.info("Close output stream {}", this);
        marker.close();
        super.close();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MarkerOutputStream{");
        sb.append("proxy=").append(proxy);
        sb.append(", marker=").append(marker);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public Object getStatus() throws BackgroundException {
        // Status always comes from the wrapped stream, not from this wrapper.
        return proxy.getStatus();
    }
}
