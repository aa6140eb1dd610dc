package ch.iterate.mountainduck.io;

import ch.iterate.mountainduck.fs.buffer.MarkerBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.commons.io.input.ProxyInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Copies every byte read from the stream into the buffer, starting at the given offset, so later
 * reads of the same range can be answered from the buffer. Failures writing to the buffer are
 * logged and never fail the read.
 */
public class BufferCopyingInputStream extends ProxyInputStream {
    private static final Logger log = LogManager.getLogger(BufferCopyingInputStream.class.getName());

    private final MarkerBuffer buffer;

    /**
     * Position in the buffer of the next byte read
     */
    private long offset;

    public BufferCopyingInputStream(final InputStream proxy, final MarkerBuffer buffer, final Long offset) {
        super(proxy);
        this.buffer = buffer;
        this.offset = offset;
    }

    @Override
    public int read() throws IOException {
        final int b = super.read();
        if(-1 != b) {
            // A single byte is copied as a one-byte chunk. At end of stream (-1) nothing is copied
            // and the position stays.
            this.copy(new byte[]{(byte) b});
        }
        return b;
    }

    @Override
    public int read(final byte[] b) throws IOException {
        // Delegates to the ranged read so that whole-array reads are copied to the buffer as well.
        return this.read(b, 0, b.length);
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        final int read = super.read(b, off, len);
        // Only the bytes actually read are copied. For example, 3 bytes read into b at off 10 copy
        // b[10..13) and move the position by 3. A result of zero or -1 copies nothing.
        if(read > 0) {
            this.copy(Arrays.copyOfRange(b, off, off + read));
        }
        return read;
    }

    /**
     * Skipped bytes are not in the buffer but move the position.
     */
    @Override
    public long skip(final long n) throws IOException {
        final long skipped = super.skip(n);
        // Keeps later copies aligned with the stream. After skipping 100 bytes from offset 0, the
        // next read is written at 100.
        offset += skipped;
        return skipped;
    }

    /**
     * Synchronized so the buffer write and the position update stay paired.
     */
    private synchronized void copy(final byte[] chunk) {
        try {
            buffer.write(chunk, offset);
        }
        catch(IOException e) {
            log.warn("Failure {} copying {} bytes at offset {} to buffer {}", e, chunk.length, offset, buffer);
        }
        finally {
            // Advances even when the write fails, so the next chunk still lands at its own stream
            // position.
            offset += chunk.length;
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("BufferCopyingInputStream{");
        sb.append("buffer=").append(buffer);
        sb.append(", offset=").append(offset);
        sb.append('}');
        return sb.toString();
    }
}
