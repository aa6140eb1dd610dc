/*
 * Wraps an input stream so that it closes itself as soon as a read reports end of file. After
 * that, every read overload returns -1 without touching the wrapped stream. ProxyInputStream
 * passes the result of each read to afterRead, which is where the end of file is detected.
 */
package ch.iterate.mountainduck.io;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.ProxyInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EndOfFileCloseInputStream extends ProxyInputStream {
    private static final Logger log = LogManager.getLogger(EndOfFileCloseInputStream.class.getName());

    private final InputStream proxy;

    /**
     * Set once by afterRead and never reset, so a stream that has closed itself stays at end of
     * file.
     */
    private boolean eof = false;

    public EndOfFileCloseInputStream(final InputStream proxy) {
        super(proxy);
        this.proxy = proxy;
    }

    @Override
    public int read() throws IOException {
        // Each of the three read overloads checks the flag first, so none of them reads from the
        // closed proxy.
        if(eof) {
            log.warn("Return EOF for auto closed stream {}", this);
            return -1;
        }
        return super.read();
    }

    @Override
    public int read(final byte[] bts) throws IOException {
        if(eof) {
            log.warn("Return EOF for auto closed stream {}", this);
            return -1;
        }
        return super.read(bts);
    }

    @Override
    public int read(final byte[] bts, final int off, final int len) throws IOException {
        if(eof) {
            log.warn("Return EOF for auto closed stream {}", this);
            return -1;
        }
        return super.read(bts, off, len);
    }

    @Override
    protected void afterRead(final int n) throws IOException {
        // Only -1 triggers the close. A read returning 0, such as a zero-length array, leaves the
        // stream open.
        if(n == -1) {
            log.info("Auto close input stream {} with EOF after read", this);
            this.eof = true;
            this.close();
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("EndOfFileCloseInputStream{");
        sb.append(", proxy=").append(proxy);
        sb.append('}');
        return sb.toString();
    }
}
