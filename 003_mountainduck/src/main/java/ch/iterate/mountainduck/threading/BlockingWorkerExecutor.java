/*
 * Runs a worker synchronously on the calling thread and hands back an already completed Future.
 * Each call wraps the worker in a FilesystemWorkerBackgroundAction whose context is the one fixed
 * at construction. It initialises that action and drives it through a BackgroundCallable. Failures
 * the callable reports are captured, mapped to a BackgroundException where needed, and rethrown
 * once the call has returned. Shutdown cancels whatever actions the shared registry holds.
 */
package ch.iterate.mountainduck.threading;

import ch.cyberduck.core.Controller;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.pool.SessionPool;
import ch.cyberduck.core.threading.AlertCallback;
import ch.cyberduck.core.threading.BackgroundAction;
import ch.cyberduck.core.threading.BackgroundActionRegistry;
import ch.cyberduck.core.threading.BackgroundCallable;
import ch.cyberduck.core.worker.DefaultExceptionMappingService;
import ch.cyberduck.core.worker.Worker;
import ch.iterate.mountainduck.fs.FilesystemController;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.concurrent.ConcurrentUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BlockingWorkerExecutor implements WorkerExecutor {
    private static final Logger log = LogManager.getLogger(BlockingWorkerExecutor.class.getName());

    private final BackgroundActionRegistry registry
            = new BackgroundActionRegistry();

    private final Controller controller;

    private final Host bookmark;

    private final AlertCallback alert;

    private final BackgroundAction.Context context;

    public BlockingWorkerExecutor(final Controller controller,
                                  final Host bookmark,
                                  final AlertCallback alert) {
        // Callers that give no context get the interactive one.
        this(controller, bookmark, alert, BackgroundAction.Context.interactive);
    }

    public BlockingWorkerExecutor(final Controller controller,
                                  final Host bookmark,
                                  final AlertCallback alert,
                                  final BackgroundAction.Context context) {
        this.controller = controller;
        this.bookmark = bookmark;
        this.alert = alert;
        this.context = context;
    }

    @Override
    public <T> Future<T> run(final Worker<T> worker, final SessionPool pool) throws BackgroundException {
        // The anonymous subclass makes the action report this executor's context instead of the
        // superclass default.
        final BackgroundAction<T> action = new FilesystemWorkerBackgroundAction<T>(worker, pool, controller, alert) {
            @Override
            public Context getContext() {
                return BlockingWorkerExecutor.this.context;
            }
        };
        log.debug("Run action {}", action);
        action.init();
        // The callable's callback can only write to an effectively final local, so the failure is
        // passed out through this holder.
        final AtomicReference<BackgroundException> failure = new AtomicReference<>();
        BackgroundCallable<T> c = new BackgroundCallable<T>(action, new FilesystemController(controller)) {
            @Override
            protected void failure(Exception trace, Throwable e) {
                // The default failure handling still runs first, and the exception is then kept
                // for the caller.
                super.failure(trace, e);
                if(e instanceof BackgroundException) {
                    failure.set((BackgroundException) e);
                }
                else {
                    // Throwables that are not already BackgroundException are mapped, so that run
                    // can always rethrow a checked BackgroundException.
                    failure.set(new DefaultExceptionMappingService().map(e));
                }
            }
        };
        // This blocks until the action completes; on failure the returned value is not used.
        T run = c.call();
        BackgroundException e = failure.get();
        // A recorded failure takes precedence over any result, so the caller gets either a value
        // or an exception, never both.
        if(null == e) {
            // The Future is already done, and get returns the value at once without waiting.
            return ConcurrentUtils.constantFuture(run);
        }
        else {
            throw e;
        }
    }

    @Override
    public void shutdown() {
        log.info("Shutdown {}", this);
        // The registry is copied to an array before iterating, so cancelling does not disturb the
        // loop; null slots in the copy are skipped.
        for(BackgroundAction<?> action : registry.toArray(new BackgroundAction[registry.size()])) {
            if(action != null) {
                log.warn("Cancel action {}", action);
                action.cancel();
            }
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("BlockingWorkerExecutor{");
        sb.append("controller=").append(controller);
        sb.append(", bookmark=").append(bookmark);
        sb.append('}');
        return sb.toString();
    }
}
