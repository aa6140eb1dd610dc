/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.io;

import ch.cyberduck.core.Path;

import java.io.IOException;

/**
 * Random access byte store for file contents
 */
public interface Buffer {
    /**
     * @return Number of bytes written
     */
    int write(byte[] chunk, Long offset) throws IOException;

    /**
     * @return Number of bytes read into the array or -1 when the offset is at or past the end
     */
    int read(byte[] chunk, Long offset) throws IOException;

    /**
     * @return Number of bytes held
     */
    Long length();

    /**
     * Set length, cutting off or appending zeros
     */
    void truncate(Long length);

    /**
     * Release the contents
     */
    void close();

    interface Factory {
        Buffer create(Path file);
    }
}
