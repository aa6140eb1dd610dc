/*
 * Wraps an input stream so that it reports end of stream once a fixed number of bytes has been
 * consumed, and closes the wrapped stream at that point. Each read goes through the proxy base
 * class, which passes the byte count to afterRead. afterRead adds it to count and, when count
 * equals threshold, sets eof and closes. Every read overload checks eof first, so later reads
 * return -1 without reaching the wrapped stream.
 */
package ch.iterate.mountainduck.io;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.ProxyInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Auto close the stream with an EOF flag when the number of bytes read has reached a specific threshold.
 */
public class FixedLengthInputStream extends ProxyInputStream {
    private static final Logger log = LogManager.getLogger(FixedLengthInputStream.class.getName());

    private final InputStream proxy;

    private final Long threshold;

    /**
     * Bytes read or skipped so far. Only afterRead compares it to threshold, so skipped bytes are
     * checked at the next read.
     */
    private long count;

    /**
     * Once set it is never cleared. All three read overloads test it before delegating.
     */
    private boolean eof = false;

    public FixedLengthInputStream(final InputStream proxy, final Long threshold) {
        super(proxy);
        this.proxy = proxy;
        this.threshold = threshold;
    }

    @Override
    public long skip(long length) throws IOException {
        final long skip = super.skip(length);
        count += skip;
        return skip;
    }

    @Override
    public int read() throws IOException {
        if(eof) {
            log.debug("Return EOF for auto closed stream {}", this);
            return -1;
        }
        return super.read();
    }

    @Override
    public int read(byte[] bts) throws IOException {
        if(eof) {
            log.debug("Return EOF for auto closed stream {}", this);
            return -1;
        }
        return super.read(bts);
    }

    @Override
    public int read(byte[] bts, int off, int len) throws IOException {
        if(eof) {
            log.debug("Return EOF for auto closed stream {}", this);
            return -1;
        }
        return super.read(bts, off, len);
    }

    /**
     * Example: with threshold 10, reads of 6 and then 4 bring count to 6 and then 10, and the
     * second read closes the stream. A failed close is only logged, so the read that hit the
     * threshold still returns its bytes. The check is strict equality, so a count that passes
     * threshold without landing on it does not close here.
     */
    protected void afterRead(final int n) {
        if(n != -1) {
            count += n;
        }
        if(count == threshold) {
            log.info("Auto close input stream {} after {} bytes read", this, count);
            eof = true;
            try {
                close();
            }
            catch(IOException e) {
                log.warn("Failure closing stream without error at threshold {}. {}", threshold, e.getMessage());
            }
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FixedLengthInputStream{");
        sb.append("threshold=").append(threshold);
        sb.append(", count=").append(count);
        sb.append(", proxy=").append(proxy);
        sb.append(", eof=").append(eof);
        sb.append('}');
        return sb.toString();
    }
}
