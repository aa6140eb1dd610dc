/*
 * Runs workers asynchronously by submitting each one, wrapped as a
 * FilesystemWorkerBackgroundAction, to a BackgroundExecutor. It passes a registry that this
 * instance keeps for the executor to track those actions. Run returns the executor's Future
 * without waiting for the worker, so the result and any failure arrive through that Future.
 * Shutdown first cancels every action held in the registry, then shuts down the executor itself.
 */
package ch.iterate.mountainduck.threading;

import ch.cyberduck.core.Controller;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.pool.SessionPool;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.threading.AlertCallback;
import ch.cyberduck.core.threading.BackgroundAction;
import ch.cyberduck.core.threading.BackgroundActionRegistry;
import ch.cyberduck.core.threading.BackgroundExecutor;
import ch.cyberduck.core.threading.DefaultBackgroundExecutor;
import ch.cyberduck.core.threading.WorkerBackgroundAction;
import ch.cyberduck.core.worker.Worker;
import ch.iterate.mountainduck.fs.FilesystemController;

import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadedWorkerExecutor implements WorkerExecutor {
    private static final Logger log = LogManager.getLogger(ThreadedWorkerExecutor.class.getName());

    private final BackgroundActionRegistry registry
            = new BackgroundActionRegistry();

    private final BackgroundExecutor executor;

    private final Controller controller;

    private final Host bookmark;

    private final AlertCallback alert;

    public ThreadedWorkerExecutor(final Controller controller,
                                  final Host bookmark,
                                  final AlertCallback alert) {
        // The default executor is named "fs", and its thread count comes from the
        // "fs.pool.threads" preference.
        this(new DefaultBackgroundExecutor("fs", PreferencesFactory.get().getInteger("fs.pool.threads")),
                controller, bookmark, alert);
    }

    public ThreadedWorkerExecutor(final BackgroundExecutor executor,
                                  final Controller controller,
                                  final Host bookmark,
                                  final AlertCallback alert) {
        this.executor = executor;
        this.controller = controller;
        this.bookmark = bookmark;
        this.alert = alert;
    }

    @Override
    public <T> Future<T> run(final Worker<T> worker, final SessionPool pool) throws BackgroundException {
        final WorkerBackgroundAction<T> action = new FilesystemWorkerBackgroundAction<>(worker, pool, controller, alert);
        log.debug("Run action {}", action);
        // The same registry is passed on every call, which is what lets shutdown find and cancel
        // actions still queued or running.
        return this.executor.execute(new FilesystemController(controller), registry, action);
    }

    @Override
    public void shutdown() {
        // Actions are cancelled before the executor shuts down, so running work is told to stop
        // first; the array snapshot keeps the loop stable while cancellations change the registry.
        for(BackgroundAction<?> action : registry.toArray(new BackgroundAction[registry.size()])) {
            if(action != null) {
                log.warn("Cancel action {}", action);
                action.cancel();
            }
        }
        log.info("Shutdown {}", this);
        this.executor.shutdown();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ThreadedWorkerExecutor{");
        sb.append("controller=").append(controller);
        sb.append(", bookmark=").append(bookmark);
        sb.append(", executor=").append(executor);
        sb.append('}');
        return sb.toString();
    }
}
