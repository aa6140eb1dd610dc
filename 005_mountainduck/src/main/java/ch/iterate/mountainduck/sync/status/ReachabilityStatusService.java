/*
 * Keeps a bookmark's reachability state and pauses or resumes the filesystem to match it. A
 * network monitor reports changes to a callback, which runs on a single worker thread. The
 * callback holds the shared lock while it either pauses the filesystem and schedules a retry, or
 * resumes it. The sync queue and indexer listeners set the reachable flag from their status and,
 * when they stop with a matching failure, schedule a delayed resume. The scheduled task checks
 * again and either resumes under the same lock or reschedules itself with the same delay.
 */
package ch.iterate.mountainduck.sync.status;

import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.diagnostics.Reachability;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.threading.AlertCallback;
import ch.cyberduck.core.threading.DefaultFailureDiagnostics;
import ch.cyberduck.core.threading.NamedThreadFactory;
import ch.cyberduck.core.threading.ScheduledThreadPool;
import ch.cyberduck.core.transfer.TransferProgress;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.FilesystemOperations;
import ch.iterate.mountainduck.fs.NotificationServiceAlertCallback;
import ch.iterate.mountainduck.fs.status.FileStatusService;
import ch.iterate.mountainduck.indexer.DirectoryIndexer;
import ch.iterate.mountainduck.service.StatefulProxyingReachability;
import ch.iterate.mountainduck.sync.queue.Operation;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReachabilityStatusService extends StatefulProxyingReachability
        implements FileStatusService, SyncQueue.Listener, DirectoryIndexer.Listener {
    private static final Logger log = LogManager.getLogger(ReachabilityStatusService.class.getName());

    private final Preferences preferences = PreferencesFactory.get();

    private final Host bookmark;
    private final FilesystemOperations<?> fs;
    /**
     * Shared by the change callback and the scheduled task, so a pause check and a delayed resume
     * for this bookmark never run at the same time.
     */
    private final Lock lock = new ReentrantLock();
    /**
     * One thread means change events are handled one at a time, in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("reachability"));
    private final ScheduledThreadPool scheduler = new ScheduledThreadPool();

    private final AlertCallback alert = new NotificationServiceAlertCallback();

    private final Reachability.Monitor monitor;

    public ReachabilityStatusService(Host bookmark, FilesystemOperations<?> fs) {
        super(bookmark);
        this.bookmark = bookmark;
        this.fs = fs;
        // The monitor is kept so that shutdown can stop it.
        this.monitor = monitor(bookmark, new ReachabilityCallback());
    }

    /**
     * Passes a null path because the status depends only on the pause preference and reachability,
     * not on any file.
     */
    public Status getStatus() {
        return getStatus(null);
    }

    @Override
    public Status getStatus(Path file) {
        // A pause by the user wins over reachability, so every file reads as local even if the
        // host is reachable.
        if(preferences.getBoolean("fs.sync.queue.paused")) {
            return new Status(SyncState.local);
        }
        else {
            return isReachable(bookmark) ? new Status(SyncState.unknown) : new Status(SyncState.local);
        }
    }

    /**
     * The action run once the host tests reachable again; fs::resume is used here, and any result
     * it returns is ignored.
     */
    interface Resume {
        void resume();
    }

    private final class ReachabilityCallback implements Reachability.Callback {
        public void change() {
            // While the user has paused sync, network events are dropped entirely, so nothing is
            // paused, resumed or scheduled.
            if(preferences.getBoolean("fs.sync.queue.paused")) {
                if(log.isDebugEnabled()) {
                    log.debug("Ignore network change event while synchronization is paused by user");
                }
                return;
            }
            executor.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() throws ExecutionException, InterruptedException {
                    if(log.isDebugEnabled()) {
                        log.debug(String.format("Wait for lock to test reachability for %s", bookmark));
                    }
                    lock.lock();
                    try {
                        if(!isReachable(bookmark)) {
                            // get() blocks the worker thread until the pause finishes. The alert
                            // and the retry happen only when the pause reports true; on false
                            // nothing is scheduled.
                            if((Boolean) fs.pause(Filesystem.Pause.error).get()) {
                                if(preferences.getBoolean("fs.sync.queue.reachability.notification.pause.enable")) {
                                    alert.alert(bookmark, new ConnectionCanceledException(LocaleFactory.localizedString("Sync Paused", "Disk"), BookmarkNameProvider.toString(bookmark)));
                                }
                                // Scheduled while this thread still holds the lock. The task takes
                                // the lock later on the scheduler's own thread, so it waits until
                                // this check has released it.
                                schedule(fs::resume);
                            }
                        }
                        else {
                            // The resume alert is shown only when resume reports true, which also
                            // makes this call return true.
                            if((Boolean) fs.resume().get()) {
                                if(preferences.getBoolean("fs.sync.queue.reachability.notification.resume.enable")) {
                                    alert.alert(bookmark, new ConnectionCanceledException(LocaleFactory.localizedString("Resume Sync", "Disk"), BookmarkNameProvider.toString(bookmark)));
                                }
                                return true;
                            }
                        }
                    }
                    finally {
                        if(log.isDebugEnabled()) {
                            log.debug(String.format("Release lock for %s", bookmark));
                        }
                        // Released in finally so that a failed pause or resume does not block
                        // later checks or the scheduled task.
                        lock.unlock();
                    }
                    // Returned when the host is unreachable, whether or not it was paused, and
                    // when resume reports false.
                    return false;
                }
            });
        }
    }

    /**
     * Stops the monitor first so that no new events arrive. Any running check is then interrupted,
     * and finally the scheduler is shut down.
     */
    public void shutdown() {
        this.monitor.stop();
        this.executor.shutdownNow();
        this.scheduler.shutdown();
    }

    @Override
    public void fileStatusChanged(final Set<Path> file, final Operation operation, final Status status) {
        ;
    }

    /**
     * A paused queue marks the host unreachable, and idle or busy marks it reachable. Only a stop
     * can schedule an automatic resume.
     */
    public void queueStatusChanged(final SyncQueue.Status status, final BackgroundException failure) {
        switch(status) {
            case paused:
                setReachable(false);
                break;
            case idle:
            case busy:
                this.setReachable(true);
                break;
            case stopped:
                if(log.isDebugEnabled()) {
                    log.debug(String.format("Status change to %s with failure %s", status, failure));
                }
                // For the queue, a stop classed as cancel or network leads to a scheduled resume
                // if scheduling is enabled; any other class is logged and left stopped.
                switch(new DefaultFailureDiagnostics().determine(failure)) {
                    case cancel:
                    case network:
                        if(preferences.getBoolean("fs.sync.queue.reachability.schedule.enable")) {
                            this.schedule(fs::resume);
                        }
                        break;
                    default:
                        log.warn("Skip scheduling auto resume for sync queue");
                        break;
                }
                break;
            default:
                if(log.isDebugEnabled()) {
                    log.debug(String.format("Ignore status change to %s with failure %s", status, failure));
                }
                break;
        }
    }

    @Override
    public void transferStatusChanged(final TransferProgress progress) {
        ;
    }

    @Override
    public void indexerStatusChanged(final DirectoryIndexer.Status status, final BackgroundException failure) {
        switch(status) {
            case paused:
                setReachable(false);
                break;
            case idle:
            case busy:
                this.setReachable(true);
                break;
            case stopped:
                if(log.isDebugEnabled()) {
                    log.debug(String.format("Status change to %s", status));
                }
                // Unlike the queue listener, only a network failure schedules a resume here, so a
                // cancelled indexer stays stopped.
                switch(new DefaultFailureDiagnostics().determine(failure)) {
                    case network:
                        if(preferences.getBoolean("fs.sync.queue.reachability.schedule.enable")) {
                            this.schedule(fs::resume);
                        }
                        break;
                    default:
                        log.warn("Skip scheduling auto resume for sync queue");
                        break;
                }
                break;
            default:
                if(log.isDebugEnabled()) {
                    log.debug(String.format("Ignore status change to %s with failure %s", status, failure));
                }
                break;
        }
    }

    private void schedule(final Resume resume) {
        // The delay is read here for the log and again when scheduling. It is also stored in the
        // task, so each reschedule uses the same delay.
        long delay = preferences.getLong("fs.sync.queue.reachability.schedule.delay.seconds");
        if(log.isInfoEnabled()) {
            log.info(String.format("Schedule for reachability check in %d seconds", delay));
        }
        try {
            scheduler.schedule(new ReachabilityStatusService.ScheduledRunnable(resume, delay),
                    preferences.getLong("fs.sync.queue.reachability.schedule.delay.seconds"), TimeUnit.SECONDS);
        }
        catch(RejectedExecutionException e) {
            // Scheduling is rejected when the scheduler refuses new work, for example after
            // shutdown; the failure is only logged.
            log.warn(String.format("Failure %s scheduling reachability timer", e));
        }
    }

    /**
     * Repeats a reachability check at a fixed interval until the host is reachable, then runs the
     * resume action once. With a delay of 30 seconds, it checks at 30, 60 and 90 seconds, and so
     * on.
     */
    private final class ScheduledRunnable implements Runnable {
        private final Resume resume;
        private final long delay;

        public ScheduledRunnable(final Resume resume, final long delay) {
            this.resume = resume;
            this.delay = delay;
        }

        @Override
        public void run() {
            // Calls reset() and tests reachability on what it returns, before deciding whether to
            // resume or to check again.
            if(reset().isReachable(bookmark)) {
                lock.lock();
                try {
                    // Runs under the shared lock so that it cannot overlap a pause started by the
                    // change callback.
                    resume.resume();
                }
                finally {
                    if(log.isDebugEnabled()) {
                        log.debug(String.format("Release lock for %s", bookmark));
                    }
                    lock.unlock();
                }
            }
            else {
                if(log.isInfoEnabled()) {
                    log.info(String.format("Reschedule for reachability check in %d seconds", delay));
                }
                // Still unreachable, check again after the same delay
                scheduler.schedule(this, delay, TimeUnit.SECONDS);
            }
        }
    }
}
