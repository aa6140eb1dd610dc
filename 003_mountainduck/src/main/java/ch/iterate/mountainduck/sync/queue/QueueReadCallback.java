package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;

public interface QueueReadCallback {
    /**
     * @param file Local file
     * @param remote Remote file
     * @throws BackgroundException Error
     */
    boolean read(final Local file, final Path remote) throws BackgroundException;
}
