/*
 * A file-backed buffer that also tracks which byte ranges have been written, so callers can ask
 * whether a requested range, or the whole content, is held locally. Accepted writes and
 * truncations mark the buffer open. A write at or past the limit is refused, and if the buffer is
 * open, that write closes it and drops all ranges. Ranges are kept as closed intervals in a range
 * set, which merges touching or overlapping writes. write, truncate and close are synchronized on
 * the buffer.
 */
package ch.iterate.mountainduck.fs.buffer;

import ch.cyberduck.core.AlphanumericRandomStringService;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.io.FileBuffer;
import ch.iterate.mountainduck.io.BufferInputStream;
import ch.iterate.mountainduck.io.BufferOutputStream;
import ch.iterate.mountainduck.io.Marker;
import ch.iterate.mountainduck.service.CacheDirectoryTemporaryFileService;

import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MarkerFileBuffer extends FileBuffer implements MarkerBuffer {
    private static final Logger log = LogManager.getLogger(MarkerFileBuffer.class.getName());

    private final Local temporary;
    private final Path file;

    /**
     * The limit defaults to Long.MAX_VALUE, so a buffer that never gets withLimit never refuses a
     * write.
     */
    private Long limit = Long.MAX_VALUE;

    private final RangeSet<Long> ranges = TreeRangeSet.create();

    /**
     * The buffer starts closed. Only save() and truncate() open it, and close() sets it back to
     * closed.
     */
    private State state = State.closed;

    public MarkerFileBuffer(final Path file) {
        // The temporary file is created in the cache directory under a random alphanumeric name.
        this(new CacheDirectoryTemporaryFileService().create(new AlphanumericRandomStringService().random()), file);
    }

    public MarkerFileBuffer(final Local temporary, final Path file) {
        super(temporary);
        this.temporary = temporary;
        this.file = file;
    }

    @Override
    public MarkerFileBuffer withLimit(final Long threshold) {
        log.debug("Increase limit to {} for {}", threshold, file);
        this.limit = threshold;
        return this;
    }

    public Local getTemporary() {
        return temporary;
    }

    @Override
    public Long getLimit() {
        return limit;
    }

    @Override
    public synchronized int write(final byte[] buffer, final Long offset) throws IOException {
        // Only the start offset is checked, so a write that begins below the limit is accepted in
        // full even if it runs past the limit.
        if(offset >= limit) {
            log.warn("Exceeded limit {} with offset {} for file {}", limit, offset, file);
            switch(state) {
                case open:
                    // Closing clears the ranges, so afterwards the buffer reports empty and
                    // contains() is false for every range.
                    close();
                    log.info("Deleted buffer {} for file {}", this, file);
                    break;
                case closed:
                    break;
            }
            return 0;
        }
        int len = super.write(buffer, offset);
        save(offset, len);
        return len;
    }

    /**
     * Save marker for writen block of bytes
     */
    protected void save(final Long offset, final int len) {
        // Ranges are closed intervals: 10 bytes written at offset 100 record [100, 110], so a
        // following write at offset 110 merges into a single range.
        Range<Long> range = Range.closed(offset, offset + len);
        log.debug("Add buffered range {} for file {}", range, file);
        ranges.add(range);

        state = MarkerBuffer.State.open;
    }

    @Override
    public synchronized void truncate(final Long length) {
        log.debug("Truncate buffer {} to {} for file {}", this, length, file);
        final Long current = this.length();
        // Growing an open buffer marks the new tail as buffered, so a length of 100 truncated to
        // 150 adds [100, 150]. A closed buffer records no range here, and shrinking leaves the
        // ranges as they are.
        if(state == State.open && length - current > 0) {
            ranges.add(Range.closed(current, length));
        }
        super.truncate(length);
        // Truncation opens the buffer even if it was closed.
        state = MarkerBuffer.State.open;
    }

    @Override
    public synchronized void close() {
        log.debug("Close buffer {} for file {}", this, file);
        state = MarkerBuffer.State.closed;
        super.close();
        ranges.clear();
    }

    @Override
    public boolean contains(final Marker marker, final Long length) {
        // The query is inclusive at both ends: a marker at 0 with length 50 asks for [0, 50],
        // matching how save() records writes.
        final Range<Long> range = Range.closed(marker.current(), marker.current() + length);
        if(ranges.encloses(range)) {
            return true;
        }
        else {
            log.debug("No buffered range {} for file {}", range, file);
            return false;
        }
    }

    @Override
    public boolean isEmpty() {
        return ranges.isEmpty();
    }

    @Override
    public boolean isComplete() {
        // The buffer is complete when its ranges enclose [0, length()], so a buffer with no ranges
        // is never complete.
        return contains(new Marker(file, 0L), length());
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public OutputStream getOutputStream() {
        return new BufferOutputStream(this);
    }

    @Override
    public InputStream getInputStream() {
        return new BufferInputStream(this);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MarkerFileBuffer{");
        sb.append("file=").append(file);
        sb.append(", temporary=").append(temporary);
        sb.append(", length=").append(length());
        sb.append(", limit=").append(limit);
        sb.append(", state=").append(state);
        sb.append('}');
        return sb.toString();
    }
}
