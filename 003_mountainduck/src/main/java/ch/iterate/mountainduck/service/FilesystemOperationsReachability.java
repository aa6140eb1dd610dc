/*
 * Tracks whether the bookmark's host is reachable, and pauses or resumes the mounted filesystem's
 * sync as that changes. This object registers itself as the callback of the underlying provider's
 * monitor. Its change method re-tests the host through the audit-logging wrapper, caches the
 * result and notifies every registered callback on a flip; the first callback pauses or resumes
 * the filesystem. While the host stays offline, a scheduler can retest after a configured delay
 * until the host is back. Failures passed to failure either trigger the same retest (network) or
 * pause sync at once (quota, login, cancel).
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.diagnostics.Reachability;
import ch.cyberduck.core.diagnostics.ReachabilityFactory;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.threading.DefaultFailureDiagnostics;
import ch.cyberduck.core.threading.FailureDiagnostics;
import ch.cyberduck.core.threading.ScheduledThreadPool;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.FilesystemOperationsErrorCallback;
import ch.iterate.mountainduck.fs.ReachabilityOfflineException;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Pause sync queue when operation failed with error
 */
public class FilesystemOperationsReachability implements FileStatusService, Reachability, Reachability.Callback, Reachability.Monitor, FilesystemOperationsErrorCallback {
    private static final Logger log = LogManager.getLogger(FilesystemOperationsReachability.class.getName());

    /**
     * Classifies the failures passed to failure into kinds such as network, quota, login and
     * cancel.
     */
    private final FailureDiagnostics<BackgroundException> diagnostics = new DefaultFailureDiagnostics();
    /**
     * Wrapped so that each test of the real provider is audit-logged.
     */
    private final Reachability proxy;
    private final Host bookmark;
    /**
     * Cached reachability; only change writes it, and test reads it without asking the provider.
     */
    private final AtomicReference<Boolean> state;
    /**
     * Notified in change on every state flip. It is seeded with the callback that pauses or
     * resumes the filesystem, grows through monitor and is emptied by stop.
     */
    private final Set<Callback> callbacks = new HashSet<>();
    private final Monitor monitor;
    /**
     * Runs the delayed retests queued by schedule; it is shut down in stop.
     */
    private final ScheduledThreadPool scheduler = new ScheduledThreadPool("reachability-scheduler");
    /**
     * Guards change so that an event arriving while a test is running is dropped rather than run
     * in parallel.
     */
    private final AtomicBoolean inprogress = new AtomicBoolean(false);
    /**
     * Shared by the internal callback and by failure, so both pause the same filesystem.
     */
    private final FilesystemReachabilityChangeListener listener;

    /**
     * @param bookmark Bookmark
     * @param fs       Filesystem
     */
    public FilesystemOperationsReachability(final Host bookmark, final Filesystem fs) {
        this(bookmark, fs, ReachabilityFactory.get());
    }

    /**
     * @param bookmark Bookmark
     * @param fs       Filesystem
     * @param proxy    Reachability provider
     */
    public FilesystemOperationsReachability(final Host bookmark, final Filesystem fs, final Reachability proxy) {
        this.proxy = new LoggingReachability(proxy);
        this.bookmark = bookmark;
        // Starts as reachable, so the first change that finds the host offline counts as a flip
        // and pauses sync.
        this.state = new AtomicReference<>(true);
        // Registers this object with the unwrapped provider's monitor; the wrapper only forwards
        // start and stop to it.
        this.monitor = new FilesystemOperationsReachabilityMonitor(
                proxy.monitor(bookmark, this)
        );
        this.listener = new FilesystemReachabilityChangeListener(fs);
        this.callbacks.add(new FilesystemOperationsCallback(bookmark, this, listener));
    }

    @Override
    public Status getStatus(final Path file, final EnumSet<Status.Flags> flags) {
        // A user pause takes priority over reachability, so the file reports local state whatever
        // the network does.
        if(HostPreferencesFactory.get(bookmark).getBoolean("fs.sync.queue.paused")) {
            log.debug("Sync paused by user");
            return new Status(SyncState.local);
        }
        // A reachable host yields unknown and an offline host yields local.
        return isReachable(bookmark) ? new Status(SyncState.unknown) : new Status(SyncState.local);
    }

    /**
     * Ignores the host argument and never calls the provider; it fails only while the last change
     * found the bookmark offline.
     */
    @Override
    public void test(final Host host) throws ReachabilityOfflineException {
        // Cached state is only updated on reachability change events
        if(!state.get()) {
            log.warn("Return cached reachability failure for {}", bookmark);
            throw new ReachabilityOfflineException();
        }
    }

    @Override
    public Monitor monitor(final Host host, final Callback callback) {
        this.callbacks.add(callback);
        return this;
    }

    @Override
    public void change() {
        // Another change is already testing, so this event is dropped and the running test's
        // result stands for it.
        if(inprogress.get()) {
            log.debug("Skip change event for {}", bookmark);
            return;
        }
        inprogress.set(true);
        try {
            log.debug("Test reachability for {} with {}", bookmark, proxy);
            // Only the provider's live answer decides; the cached state is just the value it is
            // compared against.
            final Boolean reachable = proxy.isReachable(bookmark);
            // Callbacks fire only on a flip, so repeated events with the same result do not pause
            // or resume sync twice.
            if(state.get() != reachable) {
                // Set new state
                state.set(reachable);
                log.debug("Reachability set to {} for {}", reachable, bookmark);
                // Notify all registered callbacks
                for(Callback callback : callbacks) {
                    log.debug("Notify {}", callback);
                    callback.change();
                }
                // Retesting is queued only on a flip to offline and only if enabled. Later events
                // that still find the host offline queue nothing, which leaves ScheduledRunnable's
                // self-renewing chain as the only retry.
                if(!reachable && HostPreferencesFactory.get(bookmark).getBoolean("fs.sync.queue.reachability.schedule.enable")) {
                    // Schedule synchronization to resume again when reachability status is restored in background
                    this.schedule();
                }
            }
            else {
                log.debug("Reachability ({}) not changed for {}", reachable, bookmark);
            }
        }
        finally {
            // Cleared in finally so that an exception from the provider or a callback does not
            // block all later events.
            inprogress.set(false);
        }
    }

    /**
     * Automatically resume when scheduled delay expired
     */
    private final class ScheduledRunnable implements Runnable {
        private final Callback resume;

        public ScheduledRunnable(final Callback resume) {
            this.resume = resume;
        }

        @Override
        public void run() {
            if(proxy.isReachable(bookmark)) {
                resume.change();
            }
            else {
                schedule();
            }
        }
    }

    private void schedule() {
        // The delay is a whole number of seconds taken from the bookmark's preferences.
        long delay = HostPreferencesFactory.get(bookmark).getLong("fs.sync.queue.reachability.schedule.delay.seconds");
        log.info("Schedule for reachability check in {} seconds", delay);
        try {
            // Invoke resume with automatic retry strategy to resume upon network change
            this.scheduler.schedule(new ScheduledRunnable(this),
                    HostPreferencesFactory.get(bookmark).getLong("fs.sync.queue.reachability.schedule.delay.seconds"),
                    TimeUnit.SECONDS);
        }
        catch(RejectedExecutionException e) {
            // A rejected retest is only logged, so no automatic retry happens until another change
            // event.
            log.warn("Failure {} scheduling reachability timer", e.toString());
        }
    }

    @Override
    public Monitor start() {
        // Must be called before any change events from the provider can begin; it returns this
        // object, not the inner monitor.
        this.monitor.start();
        return this;
    }

    @Override
    public Monitor stop() {
        this.monitor.stop();
        // Clearing also removes the internal callback, so after stop no event or scheduled retest
        // pauses or resumes the filesystem.
        this.callbacks.clear();
        log.debug("Shutdown scheduler {}", scheduler);
        this.scheduler.shutdown(false);
        return this;
    }

    @Override
    public void failure(final BackgroundException e) {
        // Only network failures consult reachability; quota, login and cancel pause sync whatever
        // the host's state, and all other kinds are only logged.
        switch(diagnostics.determine(e)) {
            case network:
                // Reset reachability on network failure
                if(log.isDebugEnabled()) {
                    log.debug("Reset reachability {} for event {}}", this, e.toString());
                }
                // Retests now instead of waiting for a monitor event, so a real outage flips the
                // state and pauses sync through the callbacks.
                this.change();
                if(this.isReachable(bookmark)) {
                    // Operation fails but host is reachable
                    log.warn("Ignore failure {} with reachable server", e.toString());
                }
                break;
            case quota:
            case login:
            case cancel:
                // Pause synchronization
                log.warn("Pause operations after failure {}", e.toString());
                // Pauses directly without touching the cached state; within this class, sync
                // resumes only when a later state flip runs the callbacks.
                listener.pause();
                break;
            default:
                log.warn("Ignore failure {}", e.toString());
                break;
        }
    }

    /**
     * Asks the given reachability whether the bookmark is reachable, then resumes sync if it is
     * and pauses it otherwise.
     */
    public static final class FilesystemOperationsCallback implements Callback {
        private final Host bookmark;
        private final Reachability reachability;
        private final ReachabilityChangeListener listener;

        public FilesystemOperationsCallback(final Host bookmark, final Reachability reachability, final ReachabilityChangeListener listener) {
            this.bookmark = bookmark;
            this.reachability = reachability;
            this.listener = listener;
        }

        @Override
        public void change() {
            if(reachability.isReachable(bookmark)) {
                // Start synchronization
                listener.resume();
            }
            else {
                // Pause synchronization
                listener.pause();
            }
        }
    }

    /**
     * Turns resume and pause into filesystem calls tagged with the auto and error reasons
     * respectively.
     */
    private static final class FilesystemReachabilityChangeListener implements ReachabilityChangeListener {
        private final Filesystem fs;

        public FilesystemReachabilityChangeListener(final Filesystem fs) {
            this.fs = fs;
        }

        @Override
        public void resume() {
            fs.resume(Filesystem.Resume.auto);
        }

        @Override
        public void pause() {
            fs.pause(Filesystem.Pause.error);
        }
    }

    /**
     * Handle reachability state
     */
    public interface ReachabilityChangeListener {
        void resume();

        void pause();
    }

    /**
     * Forwards start and stop to the provider's monitor but returns itself, not the provider's
     * monitor.
     */
    private static final class FilesystemOperationsReachabilityMonitor implements Monitor {
        private final Monitor proxy;

        public FilesystemOperationsReachabilityMonitor(final Monitor proxy) {
            this.proxy = proxy;
        }

        @Override
        public Monitor start() {
            this.proxy.start();
            return this;
        }

        @Override
        public Monitor stop() {
            this.proxy.stop();
            return this;
        }
    }
}
