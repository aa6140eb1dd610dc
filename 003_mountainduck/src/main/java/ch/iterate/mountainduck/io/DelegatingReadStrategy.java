/*
 * Serves reads for a mounted file, first from the per-file marker buffer it shares with writers
 * and otherwise from a remote offset reader created on first use. If the buffer is still open for
 * writing and covers the requested range, or the file is marked temporary, a BufferReadStrategy
 * over that buffer answers the read. Otherwise any pending remote write for the file is closed
 * first, and the cache entry is replaced with attributes from the write reply. The first remote
 * read truncates the buffer to the cached file size and builds an OffsetReadStrategy. Later reads
 * and expiry and contains calls go to it until close clears the open flag.
 */
package ch.iterate.mountainduck.io;

import ch.cyberduck.core.ConnectionCallback;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.iterate.mountainduck.exception.InvalidOffsetException;
import ch.iterate.mountainduck.fs.FilesystemBuffers;
import ch.iterate.mountainduck.fs.FilesystemCache;
import ch.iterate.mountainduck.fs.FilesystemCacheReference;
import ch.iterate.mountainduck.fs.FilesystemCallbacks;
import ch.iterate.mountainduck.fs.SessionFilesystemOperations;
import ch.iterate.mountainduck.fs.TemporaryFileMarker;
import ch.iterate.mountainduck.fs.buffer.MarkerBuffer;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DelegatingReadStrategy implements ReadStrategy {
    private static final Logger log = LogManager.getLogger(DelegatingReadStrategy.class.getName());

    /**
     * True from the first remote read until close. It gates every use of delegate, which is null
     * before the first remote read.
     */
    private final AtomicBoolean open = new AtomicBoolean();

    /**
     * Remote connection
     */
    private final SessionFilesystemOperations<?> fs;
    /**
     * Buffers
     */
    private final FilesystemBuffers buffers;
    /**
     * Path cache
     */
    private final FilesystemCache cache;
    /**
     * Password and public key callback
     */
    private final ConnectionCallback callback;
    /**
     * Temporary files
     */
    private final TemporaryFileMarker temporary;

    /**
     * Assigned only in read while open is false. It is then reused for every later read, and a
     * fresh reader replaces it after close.
     */
    private ReadStrategy delegate;

    public DelegatingReadStrategy(final SessionFilesystemOperations<?> fs,
                                  final FilesystemBuffers buffers,
                                  final TemporaryFileMarker temporary,
                                  final FilesystemCache cache,
                                  final ConnectionCallback callback) {
        this.fs = fs;
        this.buffers = buffers;
        this.cache = cache;
        this.callback = callback;
        this.temporary = temporary;
    }

    @Override
    public InputStream read(final Path file, final Long length, final Long offset)
            throws BackgroundException {
        log.trace("Read from {} with length {} and offset {}", file, length, offset);
        // The buffer is looked up by the path together with the protocol's case sensitivity, so
        // readers and writers of the same file reach the same MarkerBuffer.
        final MarkerBuffer buffer = buffers.get(new FilesystemCacheReference(file, fs.getHost().getProtocol().getCaseSensitivity()));
        // Only the open and closed states are handled here. Any other state skips both branches
        // and goes straight to the remote reader below.
        switch(buffer.getState()) {
            case open:
                // The file is still open for writing. Read range from buffer
                final ReadStrategy buffered = new BufferReadStrategy(buffer);
                // Read from buffer
                if(buffered.contains(new Marker(file, offset), length)) {
                    log.debug("Read from buffer {} for file {} at offset {}", buffered, file, offset);
                    return buffered.read(file, length, offset);
                }
                // A temporary file never falls through to a remote read. A range outside the
                // buffer is still answered by the buffer strategy.
                if(temporary.contains(file)) {
                    log.warn("Ignore out of bounds read for temporary file {}", file);
                    return buffered.read(file, length, offset);
                }
                log.warn("Buffer {} does not contain range with offset {} and length {} for file {}", buffer, offset, length, file);
                // An empty remote file with an empty buffer has no byte at any offset. For
                // example, cached size 0 and offset 10 fail with InvalidOffsetException instead of
                // opening a remote stream.
                if(file.attributes().getSize() == 0 && buffer.isEmpty()) {
                    throw new InvalidOffsetException(String.format("Invalid offset %d for file size %s",
                            offset, file.attributes().getSize()));
                }
                // The pending writer is closed before the remote stream opens, so that the remote
                // read follows the finished upload. The cache entry is then swapped for one
                // carrying the attributes returned by the write.
                if(fs.contains(file, FilesystemCallbacks.Mode.write)) {
                    log.warn("Close pending writer for file {} before opening read stream", file);
                    // Close pending write streams
                    final TransferStatus reply = fs.close(file, FilesystemCallbacks.Mode.write, Application.notfound, false);
                    // Replace cache reference with write response
                    cache.swap(file, file.withAttributes(WriteStrategy.toAttributes(file, reply)));
                }
                break;
            // The buffer is no longer being written, but a remote write stream may still be
            // pending. It is closed the same way before reading.
            case closed:
                log.debug("Buffer {} closed for file {}", buffer, file);
                if(fs.contains(file, FilesystemCallbacks.Mode.write)) {
                    log.warn("Close pending writer for file {} before opening read stream", file);
                    // Close pending write streams
                    final TransferStatus reply = fs.close(file, FilesystemCallbacks.Mode.write, Application.notfound, false);
                    // Replace cache reference with write response
                    cache.swap(file, file.withAttributes(WriteStrategy.toAttributes(file, reply)));
                }
                break;
        }
        // While a reader already exists, the buffer limit is only ever raised to the cached size.
        // A limit of 100 with size 250 becomes 250, while a limit of 300 with size 250 is left as
        // is.
        if(open.get()) {
            if(buffer.getLimit() < file.attributes().getSize()) {
                // Set buffer to expected size
                log.debug("Truncate buffer {} to known remote file size {}", buffer, file.attributes().getSize());
                buffer.truncate(file.attributes().getSize());
            }
        }
        // On the first remote read the buffer is truncated to the cached size in either direction,
        // and only then is the OffsetReadStrategy built over that same buffer.
        if(!open.get()) {
            log.debug("Truncate buffer {} to known remote file size {}", buffer, file.attributes().getSize());
            buffer.truncate(file.attributes().getSize());
            log.debug("Open reader for file {} at offset {}", file, offset);
            delegate = new OffsetReadStrategy(fs, cache,
                    buffer,
                    callback);
            open.set(true);
        }
        return delegate.read(file, length, offset);
    }

    @Override
    public long expiry(final Host bookmark) {
        // Before any remote read there is no delegate, so the interface default applies.
        if(open.get()) {
            return delegate.expiry(bookmark);
        }
        return ReadStrategy.super.expiry(bookmark);
    }

    @Override
    public void close(final Path file) throws BackgroundException {
        // Only the first close after opening reaches the delegate. The flag is cleared first so
        // the next read builds a fresh OffsetReadStrategy; the old delegate reference itself stays
        // until then.
        if(open.get()) {
            open.set(false);
            delegate.close(file);
        }
    }

    @Override
    public boolean contains(final Marker marker, final Long length) {
        // Before the first remote read no range counts as held, whatever the buffer contains.
        if(open.get()) {
            return delegate.contains(marker, length);
        }
        return false;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DelegatingReadStrategy{");
        sb.append("delegate=").append(delegate);
        sb.append(", open=").append(open);
        sb.append('}');
        return sb.toString();
    }
}
