/*
 * Wraps a list progress listener so that a directory listing holds a shared lock on the directory:
 * each reset acquires one before delegating, and cleanup releases as many as were acquired, after
 * the delegate's own cleanup.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.iterate.mountainduck.sync.lock.PathLock;
import ch.iterate.mountainduck.sync.queue.SyncOperationCanceledException;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class LockingFilesystemListProgressListener extends DelegatingFilesystemListProgressListener {
    private static final Logger log = LogManager.getLogger(LockingFilesystemListProgressListener.class.getName());

    private final PathLock<Boolean> lock;
    private final Path directory;

    /**
     * Counts successful acquisitions across resets so cleanup knows how many releases to make.
     */
    private final AtomicInteger acquired = new AtomicInteger();

    public LockingFilesystemListProgressListener(final FilesystemListProgressListener proxy, final Path directory, final PathLock<Boolean> lock) {
        super(proxy);
        this.lock = lock;
        this.directory = directory;
    }

    @Override
    public FilesystemListProgressListener reset() throws BackgroundException {
        log.debug("Acquire lock {} for {}", lock, directory);
        if(lock.acquire(directory, PathLock.Option.shared)) {
            acquired.incrementAndGet();
            super.reset();
            return this;
        }
        else {
            // When the lock cannot be taken, the delegate is not reset and the count stays
            // unchanged.
            throw new SyncOperationCanceledException(String.format("Failure obtaining lock for %s", directory.getName()));
        }
    }

    @Override
    public void cleanup(final Path d, final AttributedList<Path> list, final Optional<BackgroundException> e) {
        super.cleanup(d, list, e);
        // Releases happen after the delegate's cleanup, so the directory stays locked while it
        // runs; two successful resets lead to two releases.
        for(int i = 0; i < acquired.get(); i++) {
            log.debug("Release lock {} for {}", lock, directory);
            lock.release(directory);
        }
    }
}
