/*
 * A buffer that holds nothing. Writes accept zero bytes, reads report end of stream with -1,
 * length and limit are zero, and it always reports empty, closed, not containing any range and not
 * complete. Its streams discard all output and yield no input, and truncate, close and withLimit
 * change nothing.
 */
package ch.iterate.mountainduck.fs.buffer;

import ch.iterate.mountainduck.io.Marker;

import com.twmacinta.io.NullOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.input.NullInputStream;

public class NullBuffer implements MarkerBuffer {

    @Override
    public int write(byte[] chunk, Long offset) throws IOException {
        return 0;
    }

    @Override
    public int read(byte[] buffer, Long offset) throws IOException {
        return -1;
    }

    @Override
    public Long length() {
        return 0L;
    }

    @Override
    public Long getLimit() {
        return 0L;
    }

    @Override
    public void close() {
    }

    @Override
    public void truncate(Long length) {
    }

    @Override
    public MarkerBuffer withLimit(Long threshold) {
        // It returns itself unchanged, so the threshold is not kept and getLimit stays zero.
        return this;
    }

    @Override
    public boolean contains(Marker range, Long size) {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public boolean isComplete() {
        return false;
    }

    @Override
    public State getState() {
        return State.closed;
    }

    @Override
    public OutputStream getOutputStream() {
        return new NullOutputStream();
    }

    @Override
    public InputStream getInputStream() {
        return new NullInputStream(0L);
    }
}
