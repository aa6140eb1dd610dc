package ch.iterate.mountainduck.fs.buffer;

import ch.cyberduck.core.io.Buffer;
import ch.iterate.mountainduck.io.Marker;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A buffer that keeps track of which byte ranges have been written, so reads can tell whether data
 * is held locally.
 */
public interface MarkerBuffer extends Buffer {

    /**
     * Set maximum offset up to which data is buffered
     *
     * @param threshold Limit in bytes
     * @return This buffer
     */
    MarkerBuffer withLimit(Long threshold);

    /**
     * Returns the maximum offset up to which data is buffered.
     */
    Long getLimit();

    /**
     * @return True if range within buffered area
     */
    boolean contains(Marker range, Long size);

    /**
     * @return True if no range is buffered
     */
    boolean isEmpty();

    /**
     * @return True if range contains entire buffer
     */
    boolean isComplete();

    /**
     * Open or closed buffer
     *
     * @return Buffer open or closed state
     */
    State getState();

    /**
     * Write stream
     *
     * @return Write stream
     */
    OutputStream getOutputStream();

    /**
     * Read stream
     *
     * @return Read stream
     */
    InputStream getInputStream();

    /**
     * Buffer states
     */
    enum State {
        open,
        closed
    }
}
