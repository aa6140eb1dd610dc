/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.threading.BackgroundAction;
import ch.cyberduck.core.threading.BackgroundCallable;
import ch.cyberduck.core.threading.MainAction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * Controller without a main thread: background actions and main thread work run on the calling thread.
 */
public class SingleThreadController implements Controller {
    private static final Logger log = LogManager.getLogger(SingleThreadController.class.getName());

    /**
     * Runs the action to completion before returning
     */
    @Override
    public <T> Future<T> background(final BackgroundAction<T> action) {
        try {
            action.init();
        }
        catch(BackgroundException e) {
            return CompletableFuture.failedFuture(e);
        }
        final BackgroundCallable<T> callable = new BackgroundCallable<>(action, this);
        final T result = callable.call();
        if(null != callable.getFailure()) {
            return CompletableFuture.failedFuture(callable.getFailure());
        }
        return CompletableFuture.completedFuture(result);
    }

    @Override
    public void invoke(final MainAction runnable, final boolean wait) {
        runnable.run();
    }

    @Override
    public void message(final String message) {
        log.info(message);
    }

    @Override
    public void log(final TranscriptListener.Type request, final String message) {
        log.debug("{} {}", request, message);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void start(final BackgroundAction action) {
        log.debug("Start {}", action);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void cancel(final BackgroundAction action) {
        log.debug("Cancel {}", action);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void stop(final BackgroundAction action) {
        log.debug("Stop {}", action);
    }
}
