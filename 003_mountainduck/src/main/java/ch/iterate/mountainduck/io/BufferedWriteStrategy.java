/*
 * Uploads the whole marker buffer to the remote file when close is called. The worker opens the
 * transfer status through the upload filter, announces the upload to the bulk feature, opens a
 * write stream, and copies the buffer into it through wrappers that track the marker position and
 * fire a chain of close callbacks. Part of the work therefore happens only when that upload stream
 * closes: the chain posts the bulk completion, runs the filter as a callback and closes the buffer
 * when buffering is disabled.
 */
package ch.iterate.mountainduck.io;

import ch.cyberduck.core.ConnectionCallback;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Bulk;
import ch.cyberduck.core.features.MultipartWrite;
import ch.cyberduck.core.features.Write;
import ch.cyberduck.core.io.StatusOutputStream;
import ch.cyberduck.core.io.StreamCopier;
import ch.cyberduck.core.transfer.Transfer;
import ch.cyberduck.core.transfer.TransferItem;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.cyberduck.core.worker.Worker;
import ch.iterate.mountainduck.fs.FilesystemCache;
import ch.iterate.mountainduck.fs.SessionFilesystemOperations;
import ch.iterate.mountainduck.fs.TemporaryFileMarker;
import ch.iterate.mountainduck.fs.buffer.MarkerBuffer;

import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Upload data from buffer
 */
public class BufferedWriteStrategy extends TemporaryWriteStrategy {
    private static final Logger log = LogManager.getLogger(BufferedWriteStrategy.class.getName());

    private final SessionFilesystemOperations<?> fs;
    private final FilesystemCache cache;
    private final MarkerBuffer buffer;
    private final ConnectionCallback prompt;
    private final TemporaryFileMarker temporary;

    public BufferedWriteStrategy(final SessionFilesystemOperations<?> fs,
                                 final FilesystemCache cache,
                                 final MarkerBuffer buffer,
                                 final ConnectionCallback prompt,
                                 final TemporaryFileMarker temporary) {
        super(buffer);
        this.fs = fs;
        this.cache = cache;
        this.buffer = buffer;
        this.prompt = prompt;
        this.temporary = temporary;
    }

    @Override
    public TransferStatus close(final Path file) throws BackgroundException {
        // The worker runs with a session from the filesystem's pool, and the status it builds is
        // returned to the caller.
        return fs.getPool().await(new Worker<TransferStatus>() {
            @Override
            public TransferStatus run(final Session<?> session) throws BackgroundException {
                final FilesystemUploadFilter filter = new FilesystemUploadFilter(cache, temporary, session);
                // The upload replaces the whole file: append is off and the length is the full
                // buffered length, with the file's lock id attached.
                final TransferStatus status = filter.open(file).setLockId(fs.getLock(file))
                        .setAppend(false)
                        .setLength(buffer.length());

                final Bulk<?> bulk = session.getFeature(Bulk.class);
                // Announces the single-file upload to the bulk feature; BulkFeatureCallback in the
                // close chain later posts the matching completion with the same status.
                final Object id = bulk.pre(Transfer.Type.upload, Collections.singletonMap(
                        new TransferItem(file), status), prompt);

                log.debug("Obtained bulk id {} for file {}", id, file);

                // Prefers the multipart writer and falls back to the plain Write feature when the
                // session offers none.
                Write writer = session.getFeature(MultipartWrite.class);
                if(null == writer) {
                    writer = session.getFeature(Write.class);
                }

                log.debug("Obtained feature {} for file {}", writer, file);

                log.debug("Opening stream from writer {} for file {}", writer, file);
                final StatusOutputStream stream = writer.write(file, status, prompt);
                log.debug("Opened stream {} for {}", stream, file);

                // These callbacks run in the listed order when the proxy stream closes; a
                // BackgroundException in one is logged and the rest still run.
                final CloseCallback onclose = new CloseCallbackChain(new SleepPreventerCloseCallback(),
                        new SessionReleaseCloseCallback(fs, session),
                        new BulkFeatureCallback(bulk, Transfer.Type.upload, prompt),
                        filter,
                        new BufferCloseCallback(buffer),
                        new TemporaryMarkerCloseCallback(temporary),
                        new NotificationUploadCloseCallback(fs.getHost()));

                // Writing starts at offset 0 because the buffer is uploaded from its beginning.
                final Marker marker = new WriteMarker(file, 0L);
                final OutputStream proxy = new CallbackOutputStream(file, status, new MarkerOutputStream(stream, marker), onclose);

                final StreamCopier copier = new StreamCopier(status, status);
                // Copies the buffer contents into the wrapped upload stream; closing that stream
                // triggers the callback chain above.
                copier.transfer(buffer.getInputStream(), proxy);

                return status;
            }

            @Override
            public String getActivity() {
                return MessageFormat.format(LocaleFactory.localizedString("Uploading {0}", "Status"), file.getName());
            }
        });
    }

    @Override
    public long expiry(final Host bookmark) {
        // Returns Long.MAX_VALUE, the largest long value, for any bookmark.
        return Long.MAX_VALUE;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("BufferedWriteStrategy{");
        sb.append("buffer=").append(buffer);
        sb.append('}');
        return sb.toString();
    }
}
