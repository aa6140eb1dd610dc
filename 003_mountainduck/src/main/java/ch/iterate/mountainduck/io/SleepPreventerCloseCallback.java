/*
 * Holds a system sleep lock for the lifetime of one stream. The lock is taken when the callback is
 * constructed and given back when the stream reports it closed, so an instance that is never
 * closed keeps its lock.
 */
package ch.iterate.mountainduck.io;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.SleepPreventer;
import ch.cyberduck.core.SleepPreventerFactory;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.iterate.mountainduck.fs.FilesystemCallbacks;

import java.io.Closeable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SleepPreventerCloseCallback implements CloseCallback {
    private static final Logger log = LogManager.getLogger(SleepPreventerCloseCallback.class.getName());

    private final SleepPreventer sleep = SleepPreventerFactory.get();
    /**
     * Identifier returned by lock(); the same value must be handed to release.
     */
    private final String lock;

    public SleepPreventerCloseCallback() {
        this.lock = sleep.lock();
        log.debug("Acquired sleep lock {}", lock);
    }

    @Override
    public void closed(final Path file, final TransferStatus status, final Closeable stream,
                       final FilesystemCallbacks.Mode mode) throws BackgroundException {
        log.debug("Release sleep lock {}", lock);
        sleep.release(lock);
    }
}
