/*
 * Opens upload streams on demand and keeps each one open under a WriteMarker of file and offset,
 * so repeated writes at the same marker reuse one stream until it closes or fails. write borrows a
 * pooled session, picks a multipart or plain Write feature and prepares the TransferStatus. When
 * the protocol cannot append at a non-zero offset, it replays the existing content through the
 * shared MarkerBuffer. The raw stream is wrapped in layers that run close callbacks, evict the map
 * entry on I/O failure and buffer data. close flushes a still-open buffer and then closes one
 * cached stream.
 */
package ch.iterate.mountainduck.io;

import ch.cyberduck.core.ConnectionCallback;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Bulk;
import ch.cyberduck.core.features.MultipartWrite;
import ch.cyberduck.core.features.Upload;
import ch.cyberduck.core.features.Write;
import ch.cyberduck.core.io.DefaultStreamCloser;
import ch.cyberduck.core.io.StatusOutputStream;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.transfer.Transfer;
import ch.cyberduck.core.transfer.TransferItem;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.cyberduck.core.worker.Worker;
import ch.iterate.mountainduck.fs.FilesystemCache;
import ch.iterate.mountainduck.fs.FilesystemCallbacks;
import ch.iterate.mountainduck.fs.FilesystemFilenameBlacklist;
import ch.iterate.mountainduck.fs.KeepAliveSessionPool;
import ch.iterate.mountainduck.fs.SessionFilesystemOperations;
import ch.iterate.mountainduck.fs.TemporaryFileMarker;
import ch.iterate.mountainduck.fs.buffer.MarkerBuffer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;

import org.apache.commons.io.output.ProxyOutputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps open output streams by marker until they are closed.
 */
public abstract class SequentialWriteStrategy implements WriteStrategy {
    private static final Logger log = LogManager.getLogger(SequentialWriteStrategy.class.getName());

    private final Preferences preferences
            = PreferencesFactory.get();

    private final SessionFilesystemOperations<?> fs;
    private final FilesystemCache cache;
    /**
     * Files listed here have their stream closed right after the first write when the requested
     * length is small; see afterWrite below.
     */
    private final FilesystemFilenameBlacklist lockowner;
    private final TemporaryFileMarker temporary;
    /**
     * Open wrapped streams by marker. Entries are added only at the end of a successful open, and
     * are removed by the close callback, on I/O failure or by close(Path).
     */
    private final MarkerMap<StatusOutputStream<TransferStatus>> streams
            = new MarkerMap<StatusOutputStream<TransferStatus>>();
    /**
     * Buffering for write-behind
     */
    private final MarkerBuffer buffer;
    private final ConnectionCallback prompt;

    public SequentialWriteStrategy(final SessionFilesystemOperations<?> fs, final FilesystemCache cache, final TemporaryFileMarker temporary,
                                   final MarkerBuffer buffer, final ConnectionCallback prompt, final FilesystemFilenameBlacklist lockowner) {
        this.fs = fs;
        this.cache = cache;
        this.temporary = temporary;
        this.buffer = buffer;
        this.prompt = prompt;
        this.lockowner = lockowner;
    }

    /**
     * Returns the cached stream for an equal marker if there is one; otherwise opens a new stream
     * inside a pooled session worker and caches it before returning.
     */
    @Override
    public StatusOutputStream write(final Path file, Long length, final Long offset) throws BackgroundException {
        final Marker marker = new WriteMarker(file, offset);
        if(contains(marker)) {
            final StatusOutputStream out = streams.get(marker);
            log.debug("Return already open output stream {} for file {} with marker {} for write length {}",
                    out, file, marker, length);
            return out;
        }
        log.info("Open output stream for file {} with marker {} for write length {}",
                file, marker, length);
        // The worker holds a session from the pool, and that session stays in use until the stream
        // closes, when SessionReleaseCloseCallback hands it back.
        return fs.getPool().await(new Worker<StatusOutputStream>() {
            @Override
            public StatusOutputStream run(final Session<?> session) throws BackgroundException {
                final Upload<?> upload = session.getFeature(Upload.class);
                Write<?> writer = session.getFeature(MultipartWrite.class);
                if(null == writer) {
                    writer = session.getFeature(Write.class);
                }
                log.debug("Obtained feature {} for file {}", writer, file);
                final FilesystemUploadFilter filter = new FilesystemUploadFilter(cache, temporary, session);
                final TransferStatus status = filter.open(file).setLockId(fs.getLock(file)).setLength(-1L);
                // At offset 0 the stream starts at the beginning of the file, so neither append
                // nor buffer replay is needed.
                if(offset > 0L) {
                    // Without append support the file is rewritten from the start: for a write at
                    // offset 4096, the existing leading bytes go into the buffer and are written
                    // to the new stream before the caller's data.
                    if(!upload.append(file, status).append) {
                        log.warn("Disable use of append for protocol {}. Read {} bytes from file {}", fs.getHost().getProtocol(), offset, file);
                        // Read existing content up to offset into buffer
                        fs.open(file, EnumSet.of(FilesystemCallbacks.Mode.read), -1L != file.attributes().getSize() ? file.attributes().getSize() : 0L,
                                Application.notfound);
                        try {
                            buffer(file, fs.read(file, offset, 0L), buffer.withLimit(Long.MAX_VALUE));
                        }
                        finally {
                            fs.close(file, FilesystemCallbacks.Mode.read, Application.notfound, false);
                        }
                    }
                    else {
                        log.debug("Append with offset {} to {}", offset, file);
                        // With append support the writer resumes at offset and leaves the existing
                        // content in place.
                        status.setAppend(true).setOffset(offset);
                    }
                }
                log.debug("Determined status {} for file {}", status, file);
                final Bulk<?> bulk = session.getFeature(Bulk.class);
                // Bulk.pre runs before the stream opens, and the close chain carries a
                // BulkFeatureCallback for the same bulk feature; the returned id is only logged.
                final Object id = bulk.pre(Transfer.Type.upload,
                        Collections.singletonMap(new TransferItem(file), status),
                        prompt);
                log.debug("Obtained bulk id {} for file {}", id, file);

                log.debug("Opening stream from writer {} for file {}", writer, file);
                final StatusOutputStream<?> stream = writer.write(file, status, prompt);
                log.debug("Opened stream {} for {}", stream, file);
                // status.isAppend() is still false only on the replay path above, so this writes
                // the buffered leading bytes into the new stream from position 0.
                if(offset > 0L && !status.isAppend()) {
                    log.warn("Write to {} from buffer {}", file, buffer);
                    unbuffer(file, stream, buffer, 0L);
                }
                // The callbacks are handed over in this order. The anonymous one evicts the
                // marker, so a later write at the same offset opens a new stream instead of
                // returning a closed one.
                final CloseCallbackChain onclose = new CloseCallbackChain(
                        // Broadcast transfer events to prevent machine from going to sleep
                        new SleepPreventerCloseCallback(),
                        // In-progress session needs to be unlocked
                        new SessionReleaseCloseCallback(fs, session),
                        // Mark as closed in case of high-level API
                        new BulkFeatureCallback(bulk, Transfer.Type.upload, prompt),
                        filter,
                        new TemporaryMarkerCloseCallback(temporary),
                        new CloseCallback() {
                            @Override
                            public void closed(Path file, TransferStatus status, Closeable stream, FilesystemCallbacks.Mode mode) {
                                log.warn("Remove stream {} for {} at marker {} after close", stream, file, marker);
                                if(!streams.remove(marker)) {
                                    log.warn("No cached stream with marker {} found", marker);
                                }
                            }
                        },
                        new NotificationUploadCloseCallback(fs.getHost())
                );
                // Layers from the inside out: MarkerOutputStream over the raw stream,
                // CallbackOutputStream carrying the close chain, a ProxyOutputStream that evicts
                // the marker on IOException, then BufferOutputStream with the shared buffer and
                // offset.
                final CallbackOutputStream proxy = new CallbackOutputStream(
                        file, status, new MarkerOutputStream(stream, marker), onclose
                );
                final OutputStream buffered = new BufferOutputStream(
                        new ProxyOutputStream(proxy) {
                            @Override
                            protected void handleIOException(final IOException e) throws IOException {
                                // Evicting the marker here means a failed stream is never handed
                                // out again, and rethrowing lets the caller still see the failure.
                                log.warn("Remove stream {} at marker {} after failure {}", stream, marker, e);
                                if(!streams.remove(marker)) {
                                    log.warn("No cached stream with marker {} found in {}", marker, streams);
                                }
                                throw e;
                            }
                        }, buffer, offset
                ) {
                    @Override
                    protected void handleFailure(final IOException e) {
                        // Ignore errors writing buffer
                        log.warn(e.getMessage());
                    }
                };
                log.debug("Cache stream {} for file {}", buffered, file);
                final StatusOutputStream<TransferStatus> wrapper = new StatusOutputStream<TransferStatus>(buffered) {
                    @Override
                    protected void afterWrite(final int n) throws IOException {
                        // length is the value given to the write call that opened this stream, not
                        // the byte count written so far. If fs.write.buffer were 1024, a listed
                        // file opened with length 512 closes after its first write, while one
                        // opened with 4096 stays open.
                        if(length < preferences.getInteger("fs.write.buffer")) {
                            if(lockowner.contains(file)) {
                                log.warn("Close stream for file {} after writing {} bytes", file, n);
                                // Close buffered stream after first write
                                close();
                            }
                        }
                    }

                    @Override
                    public TransferStatus getStatus() {
                        return status;
                    }
                };
                // Caching comes last, after every layer is built, so an exception earlier in run
                // leaves no entry for this marker.
                streams.put(marker, wrapper);
                return wrapper;
            }

            @Override
            public StatusOutputStream initialize() {
                log.warn("Return null output stream for file {}", file);
                return null;
            }

            @Override
            public String getActivity() {
                return MessageFormat.format(LocaleFactory.localizedString("Uploading {0}", "Status"), file.getName());
            }
        }, new KeepAliveSessionPool(fs.getPool()));
    }

    @Override
    public boolean contains(final Marker marker) {
        if(streams.containsKey(marker)) {
            return true;
        }
        log.debug("No stream for marker {}", marker);
        return false;
    }

    /**
     * Flushes a still-open buffer, then closes the first stream the map yields and returns its
     * status; the file argument is used only for logging and unbuffer. Returns null when no stream
     * is cached.
     */
    @Override
    public TransferStatus close(final Path file) throws BackgroundException {
        if(buffer.getState() == MarkerBuffer.State.open) {
            // Write buffer to the first stream not positioned at the buffer length
            c:
            for(Marker marker : streams.keySet()) {
                // A stream already positioned at the buffer length is skipped. With 8192 bytes
                // buffered and markers at 8192 and 4096, the buffer goes to the second stream at
                // position 4096, and the loop stops there.
                if(marker.current().longValue() != buffer.length().longValue()) {
                    unbuffer(file, streams.get(marker), buffer, marker.current());
                    break c;
                }
            }
        }
        final Collection<StatusOutputStream<TransferStatus>> values = streams.values();
        final Iterator<StatusOutputStream<TransferStatus>> iter = streams.values().iterator();
        if(iter.hasNext()) {
            final StatusOutputStream<TransferStatus> stream = iter.next();
            log.info("Close stream {} for {}", stream, file);
            try {
                new DefaultStreamCloser().close(stream);
            }
            finally {
                // Removal sits in finally so the entry is dropped even when closing throws; if a
                // close callback already evicted it, remove returns false and only a warning is
                // logged.
                if(!values.remove(stream)) {
                    log.warn("Stream {} already removed from cache", stream);
                }
            }
            return stream.getStatus();
        }
        return null;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SequentialWriteStrategy{");
        sb.append("streams=").append(streams);
        sb.append('}');
        return sb.toString();
    }
}
