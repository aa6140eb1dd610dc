package ch.iterate.mountainduck.io;

import ch.cyberduck.core.ConnectionCallback;
import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Bulk;
import ch.cyberduck.core.features.Read;
import ch.cyberduck.core.io.DefaultStreamCloser;
import ch.cyberduck.core.io.IOResumeException;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.transfer.AutoTransferConnectionLimiter;
import ch.cyberduck.core.transfer.Transfer;
import ch.cyberduck.core.transfer.TransferItem;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.cyberduck.core.worker.Worker;
import ch.iterate.mountainduck.fs.FilesystemCache;
import ch.iterate.mountainduck.fs.FilesystemCallbacks;
import ch.iterate.mountainduck.fs.KeepAliveSessionPool;
import ch.iterate.mountainduck.fs.SessionFilesystemOperations;
import ch.iterate.mountainduck.fs.buffer.MarkerBuffer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.io.input.ProxyInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keep number of parallel input streams for request offsets that can cover a range of bytes later in the stream.
 * Read ahead and skip number of bytes to offset when threshold not reached.
 */
public class OffsetReadStrategy implements ReadStrategy, MarkerMap.RemovalListener<Marker, InputStream> {
    private static final Logger log = LogManager.getLogger(OffsetReadStrategy.class.getName());

    /**
     * Maximum forward distance in bytes that an open stream is read and discarded to reach a
     * requested offset instead of opening a new connection.
     */
    private final Long threshold = PreferencesFactory.get().getLong("fs.readahead.threshold");

    private final SessionFilesystemOperations<?> fs;
    private final FilesystemCache cache;
    /**
     * Buffering for read-ahead
     */
    private final MarkerBuffer buffer;
    /**
     * Parallel input streams
     */
    private final MarkerMap<InputStream> streams;
    private final ConnectionCallback prompt;

    public OffsetReadStrategy(final SessionFilesystemOperations<?> fs, final FilesystemCache cache, final MarkerBuffer buffer, final ConnectionCallback prompt) {
        this.fs = fs;
        this.cache = cache;
        this.buffer = buffer;
        this.prompt = prompt;
        // Stream count is bounded by the connection limit for the host; entries evicted by the map
        // are handed to onRemoval, which closes them.
        this.streams = new MarkerMap<InputStream>(
                new AutoTransferConnectionLimiter().getLimit(fs.getHost()), this
        );
    }

    @Override
    public InputStream read(final Path file, Long length, final Long offset) throws BackgroundException {
        // A stream registered at exactly this offset is returned as is, with no skipping.
        final Marker inMarker = new Marker(file, offset);
        if(contains(inMarker)) {
            // Stream at offset already opened
            final InputStream stream = streams.get(inMarker);
            log.debug("Return already open input stream {} for file {} at marker {}", stream, file, inMarker);
            return stream;
        }
        log.info("Open input stream for file {} with marker {}", file, inMarker);
        // Reuse open stream by skipping forward to offset
        for(Marker m : streams.keySet().toArray(new Marker[streams.keySet().size()])) {
            // Only streams positioned before the offset and within the threshold qualify. For
            // example, current 1000, offset 5000 and threshold 8192 gives a skip of 4000, which
            // qualifies.
            if(null != m && readAhead(m.current(), offset, length)) {
                final InputStream stream = streams.get(m);
                if(null != stream) {
                    try {
                        log.debug("Read {} bytes of stream with current position {} into buffer and return it",
                                offset - m.current(), m.current());
                        final long toSkip = offset - m.current();
                        final long skipped = this.skip(stream, toSkip);
                        // A short skip means EOF was hit before the offset, so the stream cannot
                        // serve this read and is dropped like any other failure.
                        if(skipped < toSkip) {
                            throw new IOResumeException(String.format("Skipped %d bytes instead of %d", skipped, toSkip));
                        }
                        return stream;
                    }
                    catch(IOException e) {
                        log.warn("Ignore failure {} reading from already open stream at marker {}", e, m);
                        // Removing the entry before closing means a later lookup cannot hand out
                        // the closed stream. The loop then tries the next candidate, and a new
                        // connection is opened if none remains.
                        streams.remove(m);
                        close(stream);
                        // Continue with next stream
                    }
                }
            }
        }
        return fs.getPool().await(new Worker<InputStream>() {
            @Override
            public InputStream run(final Session<?> session) throws BackgroundException {
                final TransferStatus status = new TransferStatus()
                        .setLockId(fs.getLock(file))
                        .setLength(-1L != file.attributes().getSize() ? file.attributes().getSize() - offset : -1L);
                final Read reader = session.getFeature(Read.class);
                log.debug("Obtained feature {} for file {}", reader, file);

                // Read-ahead
                final boolean readAhead = readAhead(0L, offset, length) && buffer.getLimit() >= offset + length;
                if(!readAhead) {
                    if(offset > 0L) {
                        // A server-side offset is requested only when the protocol supports it.
                        // Otherwise append stays false and the skip happens locally below.
                        if(reader.offset(file)) {
                            status.setAppend(true).setOffset(offset);
                        }
                    }
                }
                final Bulk<?> bulk = session.getFeature(Bulk.class);
                final Object id = bulk.pre(Transfer.Type.download, Collections.singletonMap(
                        new TransferItem(file), status), prompt);
                log.debug("Obtained bulk id {} for file {}", id, file);

                log.debug("Opening stream from reader {} for file {}", reader, file);
                final InputStream stream = reader.read(file, status, prompt);
                log.debug("Opened stream {} for {}", stream, file);
                // Skip to offset locally when the stream was not opened at offset
                final boolean bufferedSkip = readAhead || offset > 0L && !status.isAppend();
                final long size = -1L != file.attributes().getSize() ? file.attributes().getSize() : 0L;
                // The marker records the position the stream was opened at, so a locally skipped
                // stream is keyed from 0 and its current position advances as it is read.
                final Marker outMarker = bufferedSkip ? new Marker(file, 0L) : inMarker;
                final InputStream in = new ProxyInputStream(
                        new EndOfFileCloseInputStream(
                                new FixedLengthInputStream(
                                        new CallbackInputStream(
                                                file,
                                                status,
                                                new MarkerInputStream(
                                                        offset < buffer.getLimit() ? new BufferCopyingInputStream(stream, buffer, bufferedSkip ? 0L : offset) : stream,
                                                        outMarker),
                                                new CloseCallbackChain(
                                                        // Broadcast read events to prevent machine from going to sleep
                                                        new SleepPreventerCloseCallback(),
                                                        // In-progress session needs to be unlocked
                                                        new SessionReleaseCloseCallback(fs, session),
                                                        // Mark as closed in case of high-level API
                                                        new BulkFeatureCallback(bulk, Transfer.Type.download, prompt),
                                                        new CloseCallback() {
                                                            @Override
                                                            public void closed(Path file, TransferStatus status, Closeable stream, FilesystemCallbacks.Mode mode) {
                                                                log.warn("Remove stream {} for {} at marker {} after close", stream, file, outMarker);
                                                                // The close callback removes the entry so a closed
                                                                // stream is never returned from the map.
                                                                if(!streams.remove(outMarker)) {
                                                                    log.warn("No cached stream with marker {} found", outMarker);
                                                                }
                                                            }
                                                        },
                                                        new NotificationDownloadCloseCallback(fs.getHost()))
                                        ),
                                        size)
                        ) {
                        }) {
                            @Override
                            protected void handleIOException(final IOException e) throws IOException {
                                log.warn("Remove stream {} at marker {} after failure {}", stream, outMarker, e);
                                // On a read failure the entry is dropped so the next read opens a
                                // fresh stream, and the exception is still propagated to the
                                // caller.
                                if(!streams.remove(outMarker)) {
                                    log.warn("No cached stream with marker {} found in {}", outMarker, streams);
                                }
                                throw e;
                            }
                        };
                log.debug("Cache stream {} for file {}", in, file);
                if(bufferedSkip) {
                    try {
                        log.debug("Read {} bytes of stream with current position {} into buffer and return it",
                                offset, 0);
                        // The skip goes through the wrapped stream so skipped bytes pass through
                        // the buffer copy and advance the marker.
                        final long skipped = OffsetReadStrategy.this.skip(in, offset);
                        if(skipped < offset) {
                            throw new IOResumeException(String.format("Skipped %d bytes instead of %d offset", skipped, offset));
                        }
                    }
                    catch(IOException e) {
                        throw new DefaultIOExceptionMappingService().map(e);
                    }
                }
                // The stream is registered only after it has reached the offset, so a failed skip
                // leaves no entry behind.
                streams.put(outMarker, in);
                return in;
            }

            @Override
            public InputStream initialize() {
                log.warn("Return null input stream for file {}", file);
                return null;
            }

            @Override
            public String getActivity() {
                return MessageFormat.format(LocaleFactory.localizedString("Downloading {0}", "Status"), file.getName());
            }
        }, new KeepAliveSessionPool(fs.getPool()));
    }

    /**
     * Tells whether a stream at current can reach offset by reading forward fewer than threshold
     * bytes. Equal or backward positions never qualify.
     */
    private boolean readAhead(final Long current, final Long offset, final Long length) {
        final long skip = offset - current;
        if(skip <= 0) {
            // Cannot skip backward
            return false;
        }
        if(current < offset) {
            if(skip < threshold) {
                // Skip forward only when the distance is below the threshold
                return true;
            }
        }
        return false;
    }

    @Override
    public void close(Path file) throws BackgroundException {
        final Collection<InputStream> values = streams.values();
        // Copies the values first because the loop removes entries from the live collection while
        // iterating.
        for(InputStream stream : values.toArray(new InputStream[values.size()])) {
            if(stream != null) {
                log.info("Close stream {} for {}", stream, file);
                try {
                    close(stream);
                }
                finally {
                    // Removal happens even when closing throws, so a broken stream does not stay
                    // cached.
                    if(!values.remove(stream)) {
                        log.warn("Stream {} already removed from cache", stream);
                    }
                }
            }
        }
    }

    /**
     * Checks for an exact match between the marker and a cached stream's key.
     */
    private boolean contains(final Marker marker) {
        for(Marker m : streams.keySet()) {
            if(m.equals(marker)) {
                return true;
            }
        }
        log.info("No stream for marker {}", marker);
        return false;
    }

    /**
     * Read ahead to avoid connection setup latency
     *
     * @param marker  Marker
     * @param length  Length of read request or -1 if any
     * @return True if any stream is open in read-ahead mode
     */
    @Override
    public boolean contains(final Marker marker, final Long length) {
        if(this.contains(marker)) {
            return true;
        }
        for(Marker m : streams.keySet()) {
            // A read counts as covered when any open stream can skip forward to the marker within
            // the threshold.
            if(readAhead(m.current(), marker.current(), length)) {
                return true;
            }
        }
        log.info("No stream for marker {}", marker);
        return false;
    }

    /**
     * @param input  Input stream
     * @param toSkip Number of bytes to skip
     * @return Number of bytes actually skipped
     */
    private static long skip(InputStream input, long toSkip) throws IOException {
        // Reads and discards data in chunks of fs.read.buffer bytes, because InputStream.skip may
        // skip less than requested or not consume from the source.
        byte[] buffer = new byte[PreferencesFactory.get().getInteger("fs.read.buffer")];
        long remain = toSkip;
        while(remain > 0) {
            long n = input.read(buffer, 0, (int) Math.min(remain, buffer.length));
            if(n < 0) { // EOF
                break;
            }
            remain -= n;
        }
        // Returns fewer bytes than requested only when EOF was reached first.
        return toSkip - remain;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("OffsetReadStrategy{");
        sb.append("fs=").append(fs);
        sb.append(", buffer=").append(buffer);
        sb.append(", streams=").append(streams);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public void onRemoval(final Marker marker, final InputStream stream) {
        log.info("Close stream {} with marker {}", stream, marker);
        close(stream);
    }

    /**
     * Close stream ignoring any failure
     *
     * @param stream Cache entry to close
     */
    private void close(final InputStream stream) {
        try {
            new DefaultStreamCloser().close(stream);
        }
        catch(BackgroundException e) {
            log.warn("Ignore failure closing stream {} after removal from cache", stream);
        }
    }
}
