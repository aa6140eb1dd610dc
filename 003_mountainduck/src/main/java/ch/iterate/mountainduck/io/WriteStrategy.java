/*
 * Contract for how writes to a remote file are carried out. write opens a status-reporting stream
 * for a file at an offset, close ends the write and yields its TransferStatus, and contains tells
 * whether a marker belongs to the strategy. Default helpers copy data between a MarkerBuffer and a
 * stream and compute a close deadline from host settings, while toAttributes turns a finished
 * transfer's response into path attributes. The nested stream keeps a shared output stream open
 * across copies.
 */
package ch.iterate.mountainduck.io;

import ch.cyberduck.core.ConnectionTimeoutFactory;
import ch.cyberduck.core.DefaultPathAttributes;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.UnsupportedException;
import ch.cyberduck.core.features.Timestamp;
import ch.cyberduck.core.io.StatusOutputStream;
import ch.cyberduck.core.io.StreamCancelation;
import ch.cyberduck.core.io.StreamCopier;
import ch.cyberduck.core.io.StreamProgress;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.iterate.mountainduck.fs.buffer.MarkerBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.output.ProxyOutputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public interface WriteStrategy {
    Logger log = LogManager.getLogger(WriteStrategy.class.getName());

    /**
     * Builds attributes from a copy of the file's current ones, overlaid with the server response.
     * With a null status or an empty response, the file's own attributes object is returned
     * unchanged.
     */
    static PathAttributes toAttributes(final Path file, final TransferStatus status) {
        if(null != status) {
            if(!PathAttributes.EMPTY.equals(status.getResponse())) {
                log.debug("Update attributes for {} from response {}", file, status.getResponse());
                final PathAttributes latest = new DefaultPathAttributes(file.attributes());
                latest.setVersionId(status.getResponse().getVersionId());
                latest.setFileId(status.getResponse().getFileId());
                latest.setChecksum(status.getResponse().getChecksum());
                latest.setETag(status.getResponse().getETag());
                // A response size of -1 or 0 keeps the size already known for the file.
                if(-1L != status.getResponse().getSize() && 0L != status.getResponse().getSize()) {
                    latest.setSize(status.getResponse().getSize());
                }
                if(-1L != status.getResponse().getCreationDate()) {
                    // Otherwise, or when no creation time was supplied, the response value wins.
                    if(null != status.getCreated() && Timestamp.toSeconds(status.getCreated()) == status.getResponse().getCreationDate()) {
                        // Prefer milliseconds from provided timestamp
                        latest.setCreationDate(status.getCreated());
                    }
                    else {
                        latest.setCreationDate(status.getResponse().getCreationDate());
                    }
                }
                if(-1L != status.getResponse().getModificationDate()) {
                    if(null != status.getModified() && Timestamp.toSeconds(status.getModified()) == status.getResponse().getModificationDate()) {
                        // Prefer milliseconds from provided timestamp
                        latest.setModificationDate(status.getModified());
                    }
                    else {
                        latest.setModificationDate(status.getResponse().getModificationDate());
                    }
                }
                // The accessed date has no caller-supplied counterpart, so the response value is
                // taken whenever it is set.
                if(-1L != status.getResponse().getAccessedDate()) {
                    latest.setAccessedDate(status.getResponse().getAccessedDate());
                }
                return latest;
            }
            else {
                log.warn("Missing response in transfer status for {}", file);
            }
        }
        else {
            log.warn("Missing transfer status for {}", file);
        }
        return file.attributes();
    }

    StatusOutputStream write(Path file, Long length, Long offset) throws BackgroundException;

    TransferStatus close(Path file) throws BackgroundException;

    boolean contains(Marker marker);

    /**
     * Copies the buffer's contents into out, handing the offset to the copier through withOffset.
     * out is wrapped so the copy cannot close or flush it, and the caller keeps ownership of the
     * stream.
     */
    default void unbuffer(final Path file, final OutputStream out, final MarkerBuffer buffer, final Long offset)
            throws BackgroundException {
        log.info("Write to {} from buffer {} at offset {}", file, buffer, offset);
        new StreamCopier(StreamCancelation.noop, StreamProgress.noop).withOffset(offset)
                .transfer(buffer.getInputStream(),
                        // Filter close, flush
                        new CloseFlushDisabledOutputStream(out));
    }

    /**
     * Fills the buffer from in until the input ends.
     */
    default void buffer(final Path file, final InputStream in, final MarkerBuffer buffer)
            throws BackgroundException {
        log.info("Buffer from input {}", in);
        new StreamCopier(StreamCancelation.noop, StreamProgress.noop).transfer(
                in, buffer.getOutputStream());
    }

    /**
     * Deadline in milliseconds: the connection timeout times 1000, less the
     * fs.streams.close.diff.ms preference. Example: a timeout of 30 and a diff of 5000 give 25000;
     * a diff above the scaled timeout gives a negative result.
     */
    default long expiry(final Host bookmark) {
        final long timeout = ConnectionTimeoutFactory.get(bookmark).getTimeout() * 1000L;
        final long diff = HostPreferencesFactory.get(bookmark).getLong("fs.streams.close.diff.ms");
        return timeout - diff;
    }

    /**
     * UnsupportedException subtype for appends, carrying only a detail message.
     */
    class AppendUnsupportedException extends UnsupportedException {
        public AppendUnsupportedException(final String detail) {
            super(detail);
        }
    }

    /**
     * Ignore flush and close
     */
    final class CloseFlushDisabledOutputStream extends ProxyOutputStream {
        private static final Logger log = LogManager.getLogger(CloseFlushDisabledOutputStream.class.getName());

        /**
         * Kept only so the log lines can name the wrapped stream.
         */
        private final OutputStream proxy;

        public CloseFlushDisabledOutputStream(final OutputStream proxy) {
            super(proxy);
            this.proxy = proxy;
        }

        /**
         * Bytes still pass through; any data the wrapped stream buffers stays there until its
         * owner flushes it.
         */
        @Override
        public void flush() {
            log.warn("Discard flush for {}", proxy);
        }

        @Override
        public void close() throws IOException {
            log.warn("Discard close for {}", proxy);
        }
    }
}
