/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes no faster than the throttle allows
 */
public class ThrottledOutputStream extends FilterOutputStream {
    private final BandwidthThrottle throttle;

    public ThrottledOutputStream(final OutputStream out, final BandwidthThrottle throttle) {
        super(out);
        this.throttle = throttle;
    }

    @Override
    public void write(final int b) throws IOException {
        throttle.request(1);
        out.write(b);
    }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        int written = 0;
        while(written < len) {
            final int allowed = throttle.request(len - written);
            out.write(b, off + written, allowed);
            written += allowed;
        }
    }
}
