/*
 * Schedules directory re-indexing per cache reference. DelayedSubmitter handles timing and
 * coalescing, and this class supplies a callback that decides, directory by directory, whether to
 * list it. Submissions default to repeatable jobs timed from the last-updated value kept by
 * DirectoryIndexStatusService, so a directory indexed recently waits out the rest of its delay and
 * a stale one runs on the next check. When a job runs, a directory in unknown state ends its job
 * and a placeholder or remote one is listed, optionally only after an attribute comparison shows a
 * change. Any other state is skipped, and after each listing the reload service is notified.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.preferences.PreferencesReader;
import ch.cyberduck.core.synchronization.ComparisonService;
import ch.iterate.mountainduck.service.ReloadService;
import ch.iterate.mountainduck.sync.status.DirectoryIndexStatusService;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Support operations on file to be deferred in order to coalesce calls.
 */
public class DelayedListSubmitter extends DelayedSubmitter<FilesystemCacheReference, Path> {
    private static final Logger log = LogManager.getLogger(DelayedListSubmitter.class.getName());

    private final PreferencesReader preferences;

    private final DirectoryIndexStatusService status;

    public DelayedListSubmitter(final FilesystemOperations<?> fs, final DirectoryIndexStatusService status, final ReloadService reload, final TemporaryFileMarker marker) {
        // The host preference "fs.monitor.interval.ms" becomes the expiry of the parent's LRU
        // cache. That expiry sets how often a job that is not yet due, or that repeats, is checked
        // again.
        this(fs, status, reload, marker, HostPreferencesFactory.get(fs.getHost()).getLong("fs.monitor.interval.ms"));
    }

    public DelayedListSubmitter(final FilesystemOperations<?> fs, final DirectoryIndexStatusService status, final ReloadService reload, final TemporaryFileMarker marker, final long delay) {
        super(new ListSubmitterCallback(fs, status, marker, reload), delay);
        this.status = status;
        // Kept so every two-argument submit can read "fs.monitor.delay.ms" from the host
        // preferences.
        this.preferences = HostPreferencesFactory.get(fs.getHost());
    }

    /**
     * The return value follows the parent's contract: true ends the job, and false lets a
     * repeatable job be resubmitted. Only the unknown state and a missing directory return true,
     * so every other outcome, including failures and skipped states, keeps a repeatable job alive.
     */
    private static final class ListSubmitterCallback implements Callback<Path> {
        private final DirectoryIndexStatusService status;
        private final FilesystemOperations<?> fs;
        private final TemporaryFileMarker marker;
        private final ReloadService reload;

        public ListSubmitterCallback(final FilesystemOperations<?> fs, final DirectoryIndexStatusService status,
                                     final TemporaryFileMarker marker, final ReloadService reload) {
            this.fs = fs;
            this.status = status;
            this.marker = marker;
            this.reload = reload;
        }

        @Override
        public boolean invoke(final Path directory) {
            switch(status.getStatus(directory).getState()) {
                case unknown:
                    return true;
                case placeholder:
                case remote:
                    try {
                        // Read from the global preferences rather than the host preferences used
                        // for the delays.
                        if(PreferencesFactory.get().getBoolean("fs.monitor.attributes.check")) {
                            // Compare attributes before performing indexing
                            final FilesystemSessionPool pool = fs.getPool();
                            final PathAttributes latest = pool.await(new FilesystemAttributesWorker(fs,
                                    new ExpiringFilesystemCache(fs.getCache(), false), directory, marker));
                            // When the stored and fresh attributes compare equal, the listing is
                            // skipped and only the last-updated time is advanced; later
                            // submissions use that time as their timestamp. Any other comparison
                            // result lists the directory carrying the fresh attributes.
                            switch(pool.getFeature(ComparisonService.class).compare(AbstractPath.Type.directory, directory.attributes(), latest)) {
                                case equal:
                                    log.debug("Skip indexing {} with no change", directory);
                                    status.setLastUpdated(directory, System.currentTimeMillis());
                                    break;
                                default:
                                    list(directory.withAttributes(latest));
                            }
                            break;
                        }
                        else {
                            list(directory);
                        }
                    }
                    catch(NotfoundException e) {
                        log.warn("Failure {} retrieving attributes for {}", e, directory);
                        return true;
                    }
                    catch(BackgroundException e) {
                        log.warn("Failure {} listing directory {} in background", e, directory);
                    }
                    break;
                default:
                    // Also returns false, so a repeatable job for such a directory keeps being
                    // re-checked.
                    log.warn("Skip checking {}", directory);
            }
            return false;
        }

        /**
         * The listener's cleanup hook reloads the directory at its resolved mount location. It
         * ignores the list and the optional failure it is handed.
         */
        private void list(final Path directory) throws BackgroundException {
            log.debug("List directory {}", directory);
            fs.list(directory, new DisabledFilesystemListProgressListener() {
                @Override
                public void cleanup(final Path directory, final AttributedList<Path> list, final Optional<BackgroundException> e) {
                    reload.reload(directory, new FilesystemMountResolver(fs).resolve(directory));
                }
            });
        }
    }

    @Override
    public void submit(final FilesystemCacheReference key, final Path path) {
        // Uses the host preference "fs.monitor.delay.ms" as the delay.
        submit(key, path, preferences.getLong("fs.monitor.delay.ms"));
    }

    @Override
    public void submit(final FilesystemCacheReference key, final Path path, final Long delay) {
        // Every delayed submit here is repeatable and timed from the last index update. For
        // example, a last update at 10000 ms with a delay of 5000 ms makes the job due at 15000
        // ms, and a value far in the past makes it due at once.
        this.submit(key, path, status.getLastUpdated(path), delay, true);
    }

    @Override
    public void submit(final FilesystemCacheReference key, final Path path, final Long timestamp, final Long delay, final boolean repeat) {
        // Coalescing rule: if a job is already registered for the key, a single-shot submission is
        // dropped, and so is any submission meeting an existing repeatable job. Only a repeatable
        // submission replacing a single-shot job gets through. A dropped submission does not raise
        // the parent's reference count for the key.
        if(this.contains(key)) {
            if(!repeat || this.get(key).isRepeat()) {
                log.warn("Skip submitting {}", path);
                return;
            }
            log.warn("Replace existing single operation for {} with a repeatable one", key);
        }
        super.submit(key, path, timestamp, delay, repeat);
    }
}
