/*
 * On close, either pushes the path's creation and modification dates to the server when the
 * set_modification_date key is present, or otherwise only stamps the in-memory modification date
 * with the current time. A pushed date also overwrites the modification date in the transfer's
 * completed response, unless that response is PathAttributes.EMPTY. Only UnsupportedException is
 * swallowed, and the key is removed whatever happens.
 */
package ch.iterate.mountainduck.io;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.UnsupportedException;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.iterate.mountainduck.fs.FilesystemCallbacks;
import ch.iterate.mountainduck.fs.FilesystemOperations;
import ch.iterate.mountainduck.fs.FilesystemTimestampWorker;

import java.io.Closeable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Set modification timestamp
 */
public class TimestampCloseCallback implements CloseCallback {
    private static final Logger log = LogManager.getLogger(TimestampCloseCallback.class.getName());

    private final FilesystemOperations<?> fs;

    public TimestampCloseCallback(final FilesystemOperations<?> fs) {
        this.fs = fs;
    }

    @Override
    public void closed(final Path file, final TransferStatus status, final Closeable stream, final FilesystemCallbacks.Mode mode) throws BackgroundException {
        if(file.attributes().getCustom().containsKey("set_modification_date")) {
            try {
                fs.getPool().await(
                    new FilesystemTimestampWorker(fs, file,
                        -1 == file.attributes().getCreationDate() ? null : file.attributes().getCreationDate(),
                        -1 == file.attributes().getModificationDate() ? null : file.attributes().getModificationDate()));
                if(!PathAttributes.EMPTY.equals(status.getResponse())) {
                    if(log.isWarnEnabled()) {
                        log.warn(String.format("Override modification date to %d in server reply %s", file.attributes().getModificationDate(), status.getResponse()));
                    }
                    // Explicitly set modification date to override date returned with completed response
                    status.getResponse().setModificationDate(file.attributes().getModificationDate());
                }
            }
            catch(UnsupportedException e) {
                log.warn(String.format("Ignore failure %s", e));
            }
            finally {
                // Runs also on failure, so the date is not pushed again on a later close.
                file.attributes().getCustom().remove("set_modification_date");
            }
        }
        else {
            // No server call here; only the in-memory attributes change.
            file.attributes().setModificationDate(System.currentTimeMillis());
        }
    }
}
