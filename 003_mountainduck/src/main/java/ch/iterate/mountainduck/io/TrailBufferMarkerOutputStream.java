/*
 * Output stream that accepts chunks out of order and writes them to the wrapped stream in byte
 * order. A chunk whose offset equals the bytes written so far goes straight through; any other
 * chunk is held in memory under its offset and written once the byte count reaches it. setOffset
 * must be called with each chunk's position before it is written.
 */
package ch.iterate.mountainduck.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.output.CountingOutputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TrailBufferMarkerOutputStream extends CountingOutputStream {
    private static final Logger log = LogManager.getLogger(TrailBufferMarkerOutputStream.class.getName());

    /**
     * Chunks waiting for the byte count to reach their key; a second chunk for the same offset
     * replaces the first.
     */
    private final Map<Long, byte[]> chunks = new HashMap<>();
    private final OutputStream proxy;
    private Long offset = 0L;

    public TrailBufferMarkerOutputStream(final OutputStream proxy) {
        super(proxy);
        this.proxy = proxy;
    }

    public void setOffset(final Long offset) {
        log.info("Set offset for {} to {}", proxy, offset);
        this.offset = offset;
    }

    @Override
    public void write(final int idx) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(final byte[] buffer) throws IOException {
        this.write(buffer, 0, buffer.length);
    }

    @Override
    public void write(final byte[] buffer, final int start, final int len) throws IOException {
        if(this.getByteCount() == offset) {
            super.write(buffer, start, len);
        }
        else {
            log.warn("Buffer chunk with length {} and offset {}", buffer.length, offset);
            chunks.put(offset, Arrays.copyOfRange(buffer, start, start + len));
        }
    }

    @Override
    protected synchronized void beforeWrite(final int n) {
        if(this.getByteCount() == offset) {
            super.beforeWrite(n);
        }
    }

    @Override
    protected void afterWrite(final int n) throws IOException {
        final long count = this.getByteCount();
        // Example: after 100 bytes, setOffset(200) and a 50-byte write store a chunk at 200. Then
        // setOffset(100) and a 100-byte write pass through, the count reaches 200, and the held 50
        // bytes follow, ending at 250.
        if(chunks.containsKey(count)) {
            final byte[] chunk = chunks.get(count);
            log.warn("Write trailing buffer with length {} and offset {}", chunk.length, count);
            chunks.remove(count);
            // Counts the chunk directly because the overridden beforeWrite only counts when the
            // count equals offset. The nested write calls afterWrite again, so a chunk stored at
            // the new count is written in turn.
            super.beforeWrite(chunk.length);
            super.write(chunk, 0, chunk.length);
        }
    }

    @Override
    public void close() throws IOException {
        super.close();
    }
}
