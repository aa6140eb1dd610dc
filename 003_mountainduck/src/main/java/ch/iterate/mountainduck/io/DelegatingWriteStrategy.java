/*
 * Chooses and holds the write strategy for one open file. The choice depends on whether the file
 * is temporary, the host preference "fs.write.strategy", the open mode, and where the first write
 * starts. A write at the cached end of file goes to an OffsetWriteStrategy, offset 0 under
 * write_truncate to a TruncateWriteStrategy, and anything else to a BufferedWriteStrategy that
 * first copies the remote file into the shared MarkerBuffer. Later writes the current delegate
 * cannot continue, and writes that raise AppendUnsupportedException, close it and switch to
 * buffered writing. On close the delegate's reply becomes the file's cached attributes.
 */
package ch.iterate.mountainduck.io;

import ch.cyberduck.core.ConnectionCallback;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.LocalAccessDeniedException;
import ch.cyberduck.core.io.StatusOutputStream;
import ch.cyberduck.core.io.StreamCopier;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.iterate.mountainduck.fs.FilesystemCache;
import ch.iterate.mountainduck.fs.FilesystemCallbacks;
import ch.iterate.mountainduck.fs.FilesystemFilenameBlacklist;
import ch.iterate.mountainduck.fs.SessionFilesystemOperations;
import ch.iterate.mountainduck.fs.TemporaryFileMarker;
import ch.iterate.mountainduck.fs.buffer.MarkerBuffer;
import ch.iterate.mountainduck.service.DiskUsageService;
import ch.iterate.mountainduck.service.DiskUsageServiceFactory;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DelegatingWriteStrategy implements WriteStrategy {
    private static final Logger log = LogManager.getLogger(DelegatingWriteStrategy.class.getName());

    /**
     * True between the first write and close. While it is false, delegate is ignored by expiry,
     * contains and close.
     */
    private final AtomicBoolean open = new AtomicBoolean();

    /**
     * Remote connection
     */
    private final SessionFilesystemOperations<?> fs;
    /**
     * Path cache
     */
    private final FilesystemCache cache;

    private final TemporaryFileMarker marker;

    /**
     * The open mode. Only write and write_truncate pick a delegate on a first write; any other
     * mode leaves delegate as it was.
     */
    private final FilesystemCallbacks.Mode flags;

    /**
     * The same buffer is handed to every delegate created here, so switching strategies keeps the
     * bytes already buffered.
     */
    private final MarkerBuffer buffer;
    /**
     * Password and public key callback
     */
    private final ConnectionCallback callback;

    /**
     * Matches names that are written only to the local buffer and are never downloaded first.
     */
    private final FilesystemFilenameBlacklist temporary;

    /**
     * Passed on to the offset and truncate writers only.
     */
    private final FilesystemFilenameBlacklist lockowner;

    /**
     * Replaced on each strategy switch. It is only used while open is true.
     */
    private WriteStrategy delegate;

    public DelegatingWriteStrategy(final SessionFilesystemOperations<?> fs, final FilesystemCache cache,
                                   final TemporaryFileMarker marker,
                                   final FilesystemCallbacks.Mode flags,
                                   final MarkerBuffer buffer,
                                   final ConnectionCallback callback,
                                   final FilesystemFilenameBlacklist temporary,
                                   final FilesystemFilenameBlacklist lockowner) {
        this.fs = fs;
        this.cache = cache;
        this.marker = marker;
        this.flags = flags;
        this.buffer = buffer;
        this.callback = callback;
        this.temporary = temporary;
        this.lockowner = lockowner;
    }

    @Override
    public StatusOutputStream write(final Path file, final Long length, final Long offset)
            throws BackgroundException {
        log.trace("Write to {} with length {} and offset {}", file, length, offset);
        // This is a later write on an already open handle. The current delegate is kept unless the
        // write breaks its sequence.
        if(open.get()) {
            final Marker marker = new WriteMarker(file, offset);
            // A write the delegate cannot continue, and that does not start at the cached end of
            // file, forces buffered mode. With cached size 1000, offset 200 switches to buffered
            // mode, while offset 1000 keeps the current delegate.
            if(!delegate.contains(marker) && file.attributes().getSize() != offset) {
                log.warn("Switch write strategy {} for {} to buffered write at marker {} and buffer length {}", delegate, file, marker, buffer.length());
                log.warn("Close stale output stream {} for file {}", delegate, file);
                close(file);
                // When the buffer length disagrees with the cached size, the buffer is closed
                // before the buffered writer is built over it.
                if(file.attributes().getSize() != buffer.length()) {
                    log.warn("Close buffer {} with invalid length for file {}", buffer, file);
                    buffer.close();
                }
                delegate = newBufferedWriteStrategy(file, buffer);
            }
        }
        else {
            // This is the first write since opening, so a strategy is chosen from scratch. The
            // temporary check comes first and wins over the host preference.
            if(temporary.contains(file)) {
                log.info("Write temporary file {} to buffer {}", file, buffer);
                delegate = newTemporaryWriteStrategy(file, buffer);
            }
            else if(StringUtils.equals(Strategy.buffer.name(), HostPreferencesFactory.get(fs.getHost()).getProperty("fs.write.strategy"))) {
                // When the host preference names the buffer strategy, every write is buffered
                // regardless of mode and offset.
                delegate = newBufferedWriteStrategy(file, buffer);
            }
            else {
                switch(flags) {
                    case write:
                        // In plain write mode, appending is allowed only at the cached end. With
                        // size 1000, offset 1000 uses the offset writer, while offset 0 buffers
                        // the whole file.
                        if(file.attributes().getSize() == offset) {
                            delegate = newOffsetWriteStrategy(file, buffer);
                        }
                        else {
                            delegate = newBufferedWriteStrategy(file, buffer);
                        }
                        break;
                    case write_truncate:
                        // Under write_truncate, offset 0 replaces the remote file sequentially. An
                        // append at the cached end still uses the offset writer, and any other
                        // offset is buffered.
                        if(0L == offset) {
                            delegate = newTruncateWriteStrategy(file, buffer);
                        }
                        else if(file.attributes().getSize() == offset) {
                            delegate = newOffsetWriteStrategy(file, buffer);
                        }
                        else {
                            delegate = newBufferedWriteStrategy(file, buffer);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // The flag is set before writing, so that close in the catch below reaches the delegate
        // that failed.
        open.set(true);
        try {
            return delegate.write(file, length, offset);
        }
        catch(WriteStrategy.AppendUnsupportedException e) {
            // The failing delegate is closed, which also swaps the cache from its reply. A
            // buffered writer then retries the same write once; an exception from the retry
            // propagates.
            log.warn("Switch to buffered writer for {}. {}", file, e.getMessage());
            close(file);
            delegate = newBufferedWriteStrategy(file, buffer);
            open.set(true);
            return delegate.write(file, length, offset);
        }
    }

    /**
     * The buffer limit becomes the free space of the tmp.dir directory. If disk usage cannot be
     * read because of LocalAccessDeniedException, the limit is Long.MAX_VALUE.
     */
    protected WriteStrategy newTemporaryWriteStrategy(final Path file, final MarkerBuffer buffer) throws BackgroundException {
        log.debug("Open local temporary writer for file {}", file);
        try {
            final DiskUsageService diskUsageService = DiskUsageServiceFactory.get();
            return new TemporaryWriteStrategy(
                    buffer.withLimit(
                            diskUsageService.find(LocalFactory.get(PreferencesFactory.get().getProperty("tmp.dir"))).available
                    )
            );
        }
        catch(LocalAccessDeniedException e) {
            return new TemporaryWriteStrategy(buffer.withLimit(Long.MAX_VALUE));
        }
    }

    /**
     * Sets the same disk-space limit on the buffer. Unless the buffer is already complete or the
     * file is marked temporary, it then downloads the whole remote file into the buffer from
     * offset 0, so that partial writes land on top of the existing content.
     */
    protected WriteStrategy newBufferedWriteStrategy(final Path file, final MarkerBuffer buffer) throws BackgroundException {
        log.debug("Open buffered writer for file {}", file);
        try {
            final DiskUsageService diskUsageService = DiskUsageServiceFactory.get();
            buffer.withLimit(diskUsageService.find(LocalFactory.get(PreferencesFactory.get().getProperty("tmp.dir"))).available);
        }
        catch(LocalAccessDeniedException e) {
            buffer.withLimit(Long.MAX_VALUE);
        }
        final BufferedWriteStrategy buffered = new BufferedWriteStrategy(fs, cache,
                buffer,
                callback, marker);
        // Read local buffer from remote file
        if(!buffer.isComplete() && !marker.contains(file)) {
            // An unknown size of -1 counts as 0, and so does an empty file; neither downloads
            // anything. A size of 4096 reads bytes 0 to 4095.
            final long length = -1 != file.attributes().getSize() ? file.attributes().getSize() : 0L;
            if(length > 0) {
                final OffsetReadStrategy reader = new OffsetReadStrategy(fs, cache,
                        buffer,
                        callback);
                final InputStream in = reader.read(file, length, 0L);
                log.debug("Buffer from remote stream {} for file {}", in, file);
                final TransferStatus status = new TransferStatus();
                // The copy's status carries the file's lock id. Its offset after the transfer is
                // the number of bytes buffered, which the log line below reports.
                status.setLockId(fs.getLock(file));
                final Marker marker = new WriteMarker(file, 0L);
                new StreamCopier(status, status).transfer(in, new MarkerOutputStream(new BufferOutputStream(buffer, 0L), marker));
                log.info("Buffered {} bytes from remote stream {} for file {}", status.getOffset(), in, file);
                // Close reader
                reader.close(file);
            }
        }
        return buffered;
    }

    /**
     * Shares the marker and lock-owner filters with the truncate writer, but starts at the
     * requested offset.
     */
    protected WriteStrategy newOffsetWriteStrategy(final Path file, final MarkerBuffer buffer) {
        log.debug("Open offset writer for file {}", file);
        return new OffsetWriteStrategy(fs, cache, marker, buffer, callback, lockowner);
    }

    protected WriteStrategy newTruncateWriteStrategy(final Path file, final MarkerBuffer buffer) {
        log.debug("Open sequential writer for file {}", file);
        return new TruncateWriteStrategy(fs, cache, marker, buffer, callback, lockowner);
    }

    /**
     * Before the first write there is no delegate, so the interface default applies.
     */
    @Override
    public long expiry(final Host bookmark) {
        if(open.get()) {
            return delegate.expiry(bookmark);
        }
        return WriteStrategy.super.expiry(bookmark);
    }

    @Override
    public TransferStatus close(final Path file) throws BackgroundException {
        // The flag is cleared before the delegate closes, so a later write starts a fresh
        // selection. A null reply leaves the cache untouched, and null is returned when nothing
        // was open.
        if(open.get()) {
            open.set(false);
            final TransferStatus reply = delegate.close(file);
            log.debug("Retrieve remote attributes {} from write response", reply);
            if(reply != null) {
                log.debug("Swap cache for {} with latest attributes from transfer status {}", file, reply);
                // Replace cache reference with write response
                cache.swap(file, file.withAttributes(WriteStrategy.toAttributes(file, reply)));
            }
            return reply;
        }
        return null;
    }

    @Override
    public boolean contains(final Marker marker) {
        // A closed handle holds no write position, so every marker is reported as not contained.
        if(open.get()) {
            return delegate.contains(marker);
        }
        return false;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DelegatingWriteStrategy{");
        sb.append("open=").append(open);
        sb.append(", flags=").append(flags);
        sb.append(", delegate=").append(delegate);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Names compared with the "fs.write.strategy" host preference; in this class only buffer is
     * checked.
     */
    enum Strategy {
        truncate,
        offset,
        buffer
    }
}
