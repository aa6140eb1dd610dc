/*
 * Defers lock calls per key through DelayedSubmitter. The host preference
 * "fs.sync.lock.interval.ms" sets the re-check interval and "fs.sync.lock.delay.ms" the default
 * delay. The two-argument submit creates single-shot entries and the callback always reports
 * completion, so each submission locks at most once and a failed lock is only logged, never
 * retried.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.preferences.PreferencesReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Support operations on file to be deferred in order to coalesce calls.
 */
public class DelayedLockSubmitter extends DelayedSubmitter<FilesystemCacheReference, Path> {
    private static final Logger log = LogManager.getLogger(DelayedLockSubmitter.class.getName());

    private final PreferencesReader preferences;

    public DelayedLockSubmitter(final FilesystemOperations<?> fs) {
        super(new LockSubmitterCallback(fs),
                HostPreferencesFactory.get(fs.getHost()).getLong("fs.sync.lock.interval.ms")
        );
        this.preferences = HostPreferencesFactory.get(fs.getHost());
    }

    /**
     * Submitter task for lock
     */
    private static final class LockSubmitterCallback implements Callback<Path> {
        private final FilesystemOperations<?> fs;

        public LockSubmitterCallback(final FilesystemOperations<?> fs) {
            this.fs = fs;
        }

        @Override
        public boolean invoke(final Path file) {
            try {
                fs.lock(file);
            }
            catch(BackgroundException e) {
                log.warn("Failure {} to lock {}", e, file);
            }
            // Returning true even after a failure removes the key from the parent's bookkeeping
            // instead of rescheduling it.
            return true;
        }
    }

    @Override
    public void submit(final FilesystemCacheReference key, final Path path) {
        submit(key, path, preferences.getLong("fs.sync.lock.delay.ms"));
    }
}
