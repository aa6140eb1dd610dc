/*
 * Defines how downloaded content is moved into the local cache. Implementors handle moves from a
 * temporary file, while the default method streams a marker buffer into the destination file.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.io.StreamCopier;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.iterate.mountainduck.fs.buffer.MarkerBuffer;

import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public interface CacheAddCallback {
    Logger log = LogManager.getLogger(CacheAddCallback.class.getName());

    void materialize(Path file, Local temporary, Local destination) throws BackgroundException;

    default void materialize(Path file, MarkerBuffer buffer, Local destination) throws BackgroundException {
        log.debug("Move downloaded file {} from buffer {} to cache", file, buffer);
        final TransferStatus status = new TransferStatus().setLength(buffer.length());
        final InputStream in = buffer.getInputStream();
        new StreamCopier(status, status).transfer(in, destination.getOutputStream(false));
        // The buffer is closed only when the shared transfer status is complete after the copy. If
        // the copy is incomplete, the buffer stays open.
        if(status.isComplete()) {
            buffer.close();
        }
    }

    /**
     * Returns false by default, so every destination counts as not yet materialized unless an
     * implementor overrides this.
     */
    default boolean isMaterialized(Path file, Local destination) {
        return false;
    }
}
