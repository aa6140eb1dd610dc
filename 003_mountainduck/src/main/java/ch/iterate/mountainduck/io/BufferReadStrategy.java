/*
 * Read strategy that serves byte ranges from an in-memory marker buffer. contains decides whether
 * a requested range can be answered from the buffer, and read copies that range into a fresh
 * stream. close leaves the buffer untouched.
 */
package ch.iterate.mountainduck.io;

import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.iterate.mountainduck.exception.InvalidOffsetException;
import ch.iterate.mountainduck.fs.buffer.MarkerBuffer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.NullInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BufferReadStrategy implements ReadStrategy {
    private static final Logger log = LogManager.getLogger(BufferReadStrategy.class.getName());

    private final MarkerBuffer buffer;

    public BufferReadStrategy(final MarkerBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public InputStream read(final Path file, final Long length, final Long offset) throws BackgroundException {
        // The range must fit in a Java array, so lengths above Integer.MAX_VALUE are rejected
        // before anything is allocated.
        if(length > Integer.MAX_VALUE) {
            throw new InvalidOffsetException(String.format("Invalid length %d parameter out of integer range for buffer %s", length, buffer));
        }
        byte[] b = new byte[length.intValue()];
        try {
            final int read = buffer.read(b, offset);
            // A read result of -1 is answered with an empty stream, not an error.
            if(-1 == read) {
                return new NullInputStream(0L);
            }
            // Trims the array to the bytes actually read; for example, a 4096-byte request with
            // 1000 bytes read yields a 1000-byte stream.
            final byte[] copy = new byte[read];
            System.arraycopy(b, 0, copy, 0, read);
            return new ByteArrayInputStream(copy);
        }
        catch(IOException e) {
            throw new DefaultIOExceptionMappingService().map(e);
        }
    }

    @Override
    public void close(final Path file) throws BackgroundException {
    }

    @Override
    public boolean contains(final Marker marker, final Long length) {
        switch(buffer.getState()) {
            // Only an open buffer can serve reads; every other state answers false.
            case open:
                // Check if buffered range contains offset and length
                if(marker.current() + length > buffer.length()) {
                    log.debug("Invalid offset {} and length {} to read from buffer {}", marker.current(), length, buffer);
                    return false;
                }
                return buffer.contains(marker, length);
            default:
                return false;
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("BufferReadStrategy{");
        sb.append("buffer=").append(buffer);
        sb.append('}');
        return sb.toString();
    }
}
