package ch.iterate.mountainduck.io;

import ch.cyberduck.core.io.Buffer;
import ch.cyberduck.core.io.StatusOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.commons.io.output.NullOutputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes into a buffer at a position that starts at the given offset and moves forward with every
 * write. With a proxy stream, bytes go to the proxy first and a copy is kept in the buffer. Closing
 * closes the proxy only; the buffer stays open.
 */
public class BufferOutputStream extends StatusOutputStream<Void> {
    private static final Logger log = LogManager.getLogger(BufferOutputStream.class.getName());

    private final Buffer buffer;

    /**
     * Position in the buffer for the next write
     */
    private long offset;

    public BufferOutputStream(final Buffer buffer) {
        this(buffer, 0L);
    }

    public BufferOutputStream(final Buffer buffer, final Long offset) {
        // With no proxy, bytes go to a stream that discards them, so only the buffer keeps them.
        this(NullOutputStream.INSTANCE, buffer, offset);
    }

    public BufferOutputStream(final OutputStream proxy, final Buffer buffer, final Long offset) {
        super(proxy);
        this.buffer = buffer;
        this.offset = offset;
    }

    @Override
    public void write(final int b) throws IOException {
        // Only the low eight bits of b are written.
        this.write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(final byte[] b) throws IOException {
        this.write(b, 0, b.length);
    }

    @Override
    public synchronized void write(final byte[] b, final int off, final int len) throws IOException {
        // A failure of the proxy propagates before anything is copied to the buffer.
        super.write(b, off, len);
        // An empty write leaves the buffer and the position unchanged.
        if(0 == len) {
            return;
        }
        try {
            // Copies the range so the buffer receives exactly len bytes starting at index 0.
            buffer.write(Arrays.copyOfRange(b, off, off + len), offset);
        }
        catch(IOException e) {
            log.warn("Failure {} writing {} bytes at offset {} to buffer {}", e, len, offset, buffer);
            // If handleFailure returns without throwing, the write counts as done and the position
            // still advances.
            this.handleFailure(e);
        }
        finally {
            // Advances even on failure, so later writes keep their own offsets.
            offset += len;
        }
    }

    /**
     * Failure writing to the buffer. Rethrown by default.
     */
    protected void handleFailure(final IOException e) throws IOException {
        // Subclasses may override this to log the failure and carry on.
        throw e;
    }

    /**
     * Nothing is transferred, so there is no status.
     */
    @Override
    public Void getStatus() {
        return null;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("BufferOutputStream{");
        sb.append("buffer=").append(buffer);
        sb.append(", offset=").append(offset);
        sb.append('}');
        return sb.toString();
    }
}
