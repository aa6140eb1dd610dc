package ch.iterate.mountainduck.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Interface to buffer pending writes.
 */
public interface WriteBuffer {
    /**
     * Write bytes at current offset.
     * @param buf - Array of bytes to write
     * @param offset - Start offset in buf
     * @param len - Number of bytes to write
     */
    void writeBytes(byte[] buf, int offset, int len) throws IOException;

    /**
     * Set write offset.
     * @param offset - Offset to set new write offset
     */
    void setWriteOffset(Long offset);

    /**
     * Releases the resources held by the buffer. Callers are expected to finish writeTo before
     * calling this, since the interface gives no rule for reading buffered data after close.
     */
    void close() throws IOException;

    /**
     * Copy buffered data to output stream.
     * @param out - Output stream to write to
     * @throws IOException When reading from buffer or writing to out fails
     */
    void writeTo(OutputStream out) throws IOException;

    /**
     * Write data.
     * @param in - Input stream to read from
     */
    void readFrom(InputStream in) throws IOException;


    /**
     * @return Length of the buffer
     */
    Long length();
}
