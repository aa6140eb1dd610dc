/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads no faster than the throttle allows
 */
public class ThrottledInputStream extends FilterInputStream {
    private final BandwidthThrottle throttle;

    public ThrottledInputStream(final InputStream in, final BandwidthThrottle throttle) {
        super(in);
        this.throttle = throttle;
    }

    @Override
    public int read() throws IOException {
        throttle.request(1);
        return super.read();
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        if(len == 0) {
            return 0;
        }
        final int allowed = throttle.request(len);
        return super.read(b, off, Math.min(len, allowed));
    }
}
