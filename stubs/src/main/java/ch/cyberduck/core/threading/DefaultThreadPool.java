/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.threading;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool backed by a {@link ThreadPoolExecutor} with named threads
 */
public class DefaultThreadPool implements ThreadPool {
    private static final Logger log = LogManager.getLogger(DefaultThreadPool.class.getName());

    /**
     * Seconds to wait for running tasks on graceful shutdown
     */
    private static final long TERMINATION_TIMEOUT = 60L;

    private final String prefix;
    private final ThreadPoolExecutor pool;

    /**
     * Unbounded pool creating threads on demand
     */
    public DefaultThreadPool(final String prefix) {
        this(prefix, new LoggingUncaughtExceptionHandler());
    }

    /**
     * Unbounded pool creating threads on demand
     */
    public DefaultThreadPool(final String prefix, final UncaughtExceptionHandler handler) {
        this.prefix = prefix;
        this.pool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                new SynchronousQueue<>(), new NamedThreadFactory(prefix, Priority.norm, handler));
    }

    public DefaultThreadPool(final String prefix, final int size) {
        this(prefix, size, Priority.norm, new LoggingUncaughtExceptionHandler());
    }

    public DefaultThreadPool(final String prefix, final int size, final Priority priority) {
        this(prefix, size, priority, new LoggingUncaughtExceptionHandler());
    }

    public DefaultThreadPool(final String prefix, final int size, final Priority priority, final UncaughtExceptionHandler handler) {
        this(prefix, size, priority, new LinkedBlockingQueue<>(), handler);
    }

    /**
     * Fixed size pool
     *
     * @param size  Number of threads
     * @param queue Work queue holding tasks not yet running
     */
    public DefaultThreadPool(final String prefix, final int size, final Priority priority,
                             final BlockingQueue<Runnable> queue, final UncaughtExceptionHandler handler) {
        this.prefix = prefix;
        final int threads = Math.max(1, size);
        this.pool = new ThreadPoolExecutor(threads, threads, 60L, TimeUnit.SECONDS,
                queue, new NamedThreadFactory(prefix, priority, handler));
    }

    @Override
    public <T> Future<T> execute(final Callable<T> command) {
        return pool.submit(command);
    }

    @Override
    public ExecutorService executor() {
        return pool;
    }

    @Override
    public void shutdown(final boolean gracefully) {
        log.debug("Shutdown pool {} gracefully {}", prefix, gracefully);
        if(gracefully) {
            pool.shutdown();
            try {
                if(!pool.awaitTermination(TERMINATION_TIMEOUT, TimeUnit.SECONDS)) {
                    log.warn("Timeout waiting for termination of pool {}", prefix);
                    pool.shutdownNow();
                }
            }
            catch(InterruptedException e) {
                Thread.currentThread().interrupt();
                pool.shutdownNow();
            }
        }
        else {
            pool.shutdownNow();
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DefaultThreadPool{");
        sb.append("prefix='").append(prefix).append('\'');
        sb.append(", pool=").append(pool);
        sb.append('}');
        return sb.toString();
    }
}
