/*
 * Buffer that keeps no data. Writes only grow the reported length by the chunk size, reads always
 * return -1, and truncate sets the length directly.
 */
package ch.iterate.mountainduck.io;

import ch.cyberduck.core.io.Buffer;

import java.io.IOException;

final class NoopBuffer implements Buffer {
    private Long length;

    public NoopBuffer(final Long length) {
        this.length = length;
    }

    @Override
    public int write(final byte[] chunk, final Long offset) throws IOException {
        // The offset is ignored. For example, a length of 10 plus a 4-byte chunk gives 14.
        length = length + chunk.length;
        return chunk.length;
    }

    @Override
    public int read(final byte[] buffer, final Long offset) throws IOException {
        return -1;
    }

    @Override
    public Long length() {
        return length;
    }

    @Override
    public void close() {
    }

    @Override
    public void truncate(final Long length) {
        this.length = length;
    }
}
