/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.threading;

import ch.cyberduck.core.Controller;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.util.concurrent.Callable;

/**
 * Runs the lifecycle of an action: prepare, run (repeated while the alert asks for it), finish and
 * cleanup on the main thread of the controller.
 */
public class BackgroundCallable<T> implements Callable<T> {
    private static final Logger log = LogManager.getLogger(BackgroundCallable.class.getName());

    /**
     * Upper bound of repeats after an alert asking to try again, so that an answer given without a
     * user cannot repeat a failing action forever
     */
    private static final int MAXIMUM_REPEAT = 5;

    private final BackgroundAction<T> action;
    private final Controller controller;
    /**
     * Where the action was submitted
     */
    private final Exception trace;

    private volatile Throwable failure;

    public BackgroundCallable(final BackgroundAction<T> action, final Controller controller) {
        this.action = action;
        this.controller = controller;
        this.trace = new Exception(String.format("Submitted %s", action));
    }

    @Override
    public T call() {
        try {
            if(action.isCanceled()) {
                log.warn("Skip canceled action {}", action);
                throw new ConnectionCanceledException();
            }
            action.prepare();
            int repeat = 0;
            while(true) {
                try {
                    return action.run();
                }
                catch(BackgroundException e) {
                    log.warn("Failure {} running action {}", e, action);
                    if(!action.isCanceled() && repeat < MAXIMUM_REPEAT && action.alert(e)) {
                        repeat++;
                        log.info("Repeat action {} after failure {}", action, e.toString());
                        continue;
                    }
                    this.failure(trace, e);
                    return null;
                }
                catch(Exception e) {
                    log.error(String.format("Unhandled failure running action %s", action), e);
                    this.failure(trace, e);
                    return null;
                }
            }
        }
        catch(ConnectionCanceledException e) {
            log.warn("Canceled action {} before start", action);
            this.failure(trace, e);
            return null;
        }
        finally {
            action.finish();
            this.cleanup();
        }
    }

    private void cleanup() {
        final DefaultMainAction main = new DefaultMainAction() {
            @Override
            public void run() {
                try {
                    action.cleanup();
                }
                catch(RuntimeException e) {
                    log.error(String.format("Failure in cleanup of action %s", action), e);
                }
            }
        };
        if(null == controller) {
            main.run();
        }
        else {
            controller.invoke(main);
        }
    }

    /**
     * Called with the failure that ended the action
     *
     * @param trace Where the action was submitted
     * @param e     Failure
     */
    protected void failure(final Exception trace, final Throwable e) {
        log.warn(String.format("Failure %s of action %s submitted at", e, action), trace);
        this.failure = e;
    }

    /**
     * @return Failure that ended the last call or null
     */
    public Throwable getFailure() {
        return failure;
    }
}
