/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.threading;

import ch.cyberduck.core.Controller;
import ch.cyberduck.core.exception.BackgroundException;

import org.apache.commons.lang3.concurrent.ConcurrentUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * Runs actions on a thread pool
 */
public class DefaultBackgroundExecutor implements BackgroundExecutor {
    private static final Logger log = LogManager.getLogger(DefaultBackgroundExecutor.class.getName());

    private static final class Holder {
        private static final DefaultBackgroundExecutor DEFAULT = new DefaultBackgroundExecutor();
    }

    /**
     * @return Shared executor with an unbounded pool
     */
    public static BackgroundExecutor get() {
        return Holder.DEFAULT;
    }

    private final ThreadPool pool;

    public DefaultBackgroundExecutor() {
        this("background");
    }

    public DefaultBackgroundExecutor(final String prefix) {
        this(ThreadPoolFactory.get(prefix, new LoggingUncaughtExceptionHandler()));
    }

    public DefaultBackgroundExecutor(final String prefix, final int size) {
        this(ThreadPoolFactory.get(prefix, size));
    }

    public DefaultBackgroundExecutor(final ThreadPool pool) {
        this.pool = pool;
    }

    @Override
    public <T> Future<T> execute(final Controller controller, final BackgroundActionRegistry registry, final BackgroundAction<T> action) {
        log.debug("Run action {} in background", action);
        registry.add(action);
        try {
            action.init();
        }
        catch(BackgroundException e) {
            log.warn("Failure {} initializing action {}", e, action);
            registry.remove(action);
            return CompletableFuture.failedFuture(e);
        }
        final BackgroundCallable<T> callable = new BackgroundCallable<>(action, controller);
        try {
            return pool.execute(() -> {
                try {
                    final T result = callable.call();
                    final Throwable failure = callable.getFailure();
                    if(null != failure) {
                        if(failure instanceof Exception) {
                            throw (Exception) failure;
                        }
                        throw new Exception(failure);
                    }
                    return result;
                }
                finally {
                    registry.remove(action);
                }
            });
        }
        catch(RejectedExecutionException e) {
            log.error("Rejected action {} with failure {}", action, e.toString());
            registry.remove(action);
            return ConcurrentUtils.constantFuture(null);
        }
    }

    @Override
    public void shutdown() {
        pool.shutdown(false);
    }

    @Override
    public String toString() {
        return String.format("DefaultBackgroundExecutor{pool=%s}", pool);
    }
}
