/*
 * Counts bytes read from a wrapped stream and advances a shared Marker by the same amount, so the
 * marker's offset follows the read position in the file. Closing closes the marker first and then
 * the wrapped stream. A closed connection surfaces as an error instead of being handled by the
 * base class.
 */
package ch.iterate.mountainduck.io;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.CountingInputStream;
import org.apache.http.ConnectionClosedException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MarkerInputStream extends CountingInputStream {
    private static final Logger log = LogManager.getLogger(MarkerInputStream.class.getName());

    private final Marker marker;

    public MarkerInputStream(final InputStream proxy, final Marker marker) {
        super(proxy);
        this.marker = marker;
    }

    @Override
    protected void afterRead(final int n) throws IOException {
        // The base class counts the bytes first. A -1 at end of stream leaves the marker
        // unchanged.
        super.afterRead(n);
        if(n != -1) {
            marker.increment(n);
        }
    }

    @Override
    public void close() throws IOException {
        log.info("Close input stream {}", this);
        marker.close();
        super.close();
    }

    /**
     * A closed connection is logged and rethrown, so a truncated read is not taken as end of stream.
     */
    @Override
    protected void handleIOException(final IOException e) throws IOException {
        if(e instanceof ConnectionClosedException) {
            log.warn("Connection closed {}", e.toString());
            throw e;
        }
        else {
            // Other exceptions go to the base class handler.
            super.handleIOException(e);
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MarkerInputStream{");
        sb.append("marker=").append(marker);
        sb.append('}');
        return sb.toString();
    }

}
