/*
 * Write strategy that keeps all output in a local Buffer and sends it nowhere. Each write opens a
 * BufferOutputStream positioned at the requested offset, every marker counts as contained, and
 * closing yields no transfer status.
 */
package ch.iterate.mountainduck.io;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.io.Buffer;
import ch.cyberduck.core.io.StatusOutputStream;
import ch.cyberduck.core.transfer.TransferStatus;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TemporaryWriteStrategy implements WriteStrategy {
    private static final Logger log = LogManager.getLogger(TemporaryWriteStrategy.class.getName());

    private final Buffer buffer;

    public TemporaryWriteStrategy(final Buffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public StatusOutputStream write(final Path file, final Long length, final Long offset) throws BackgroundException {
        log.debug("Skip buffered output {} for file {} for write length {} and offset {}", buffer, file, length, offset);
        // The requested length is only logged; the stream is placed by offset alone.
        return new BufferOutputStream(buffer, offset);
    }

    @Override
    public boolean contains(final Marker marker) {
        return true;
    }

    @Override
    public TransferStatus close(final Path file) throws BackgroundException {
        // Returns null, which WriteStrategy.toAttributes treats as a missing status and answers
        // with the file's current attributes.
        return null;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TemporaryWriteStrategy{");
        sb.append("buffer=").append(buffer);
        sb.append('}');
        return sb.toString();
    }
}
