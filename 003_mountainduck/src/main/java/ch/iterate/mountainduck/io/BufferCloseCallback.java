/*
 * Close callback bound to one marker buffer; it ignores the file, status, stream and mode it is
 * given and acts only on that buffer.
 */
package ch.iterate.mountainduck.io;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.iterate.mountainduck.fs.FilesystemCallbacks;
import ch.iterate.mountainduck.fs.buffer.MarkerBuffer;

import java.io.Closeable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Close buffer when fs.buffer.enable preference is set to false
 */
public class BufferCloseCallback implements CloseCallback {
    private static final Logger log = LogManager.getLogger(BufferCloseCallback.class.getName());

    private final MarkerBuffer buffer;

    public BufferCloseCallback(final MarkerBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public void closed(final Path file, final TransferStatus status, final Closeable stream, final FilesystemCallbacks.Mode mode) {
        // The preference is read at each close, not at construction, so a change takes effect on
        // the next closed stream; while buffering is enabled, the buffer is left open.
        if(!PreferencesFactory.get().getBoolean("fs.buffer.enable")) {
            log.debug("Close buffer {}", buffer);
            buffer.close();
        }
    }
}
