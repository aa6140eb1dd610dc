/*
 * Reads a buffer as a stream with its own read position, shared by read, skip and available under
 * the stream's lock; single-byte reads go through the array read.
 */
package ch.iterate.mountainduck.io;

import ch.cyberduck.core.io.Buffer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a buffer from the start up to its length.
 */
public class BufferInputStream extends InputStream {

    private final Buffer buffer;

    /**
     * Position in the buffer for the next read
     */
    private long offset = 0L;

    public BufferInputStream(final Buffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public int read() throws IOException {
        final byte[] b = new byte[1];
        if(-1 == this.read(b, 0, 1)) {
            return -1;
        }
        // Masks the byte to the range 0 to 255, so a stored 0xFF comes back as 255 and not as the
        // end marker -1.
        return b[0] & 0xff;
    }

    @Override
    public synchronized int read(final byte[] b, final int off, final int len) throws IOException {
        // A zero length returns 0 even at the end, as InputStream requires.
        if(0 == len) {
            return 0;
        }
        // The buffer fills a fresh array from its start, then the bytes read are copied to off in
        // the caller's array.
        final byte[] chunk = new byte[len];
        final int read = buffer.read(chunk, offset);
        // Nothing left to read at this offset
        if(read <= 0) {
            return -1;
        }
        System.arraycopy(chunk, 0, b, off, read);
        offset += read;
        return read;
    }

    @Override
    public synchronized long skip(final long n) throws IOException {
        if(n <= 0) {
            return 0L;
        }
        // Skips no further than the buffer's length: with length 10, offset 8 and n 5, two bytes
        // are skipped; at or past the end nothing is skipped.
        final long skipped = Math.min(n, Math.max(0L, buffer.length() - offset));
        offset += skipped;
        return skipped;
    }

    @Override
    public synchronized int available() throws IOException {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, buffer.length() - offset));
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("BufferInputStream{");
        sb.append("buffer=").append(buffer);
        sb.append(", offset=").append(offset);
        sb.append('}');
        return sb.toString();
    }
}
