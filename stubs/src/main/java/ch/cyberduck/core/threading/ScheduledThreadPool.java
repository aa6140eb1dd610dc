/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.threading;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Single thread running delayed and repeating tasks
 */
public class ScheduledThreadPool {
    private static final Logger log = LogManager.getLogger(ScheduledThreadPool.class.getName());

    private final String prefix;
    private final ScheduledThreadPoolExecutor pool;

    public ScheduledThreadPool() {
        this("scheduler");
    }

    public ScheduledThreadPool(final String prefix) {
        this(prefix, new LoggingUncaughtExceptionHandler());
    }

    public ScheduledThreadPool(final String prefix, final UncaughtExceptionHandler handler) {
        this.prefix = prefix;
        this.pool = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(prefix, ThreadPool.Priority.norm, handler));
        this.pool.setRemoveOnCancelPolicy(true);
    }

    /**
     * Run task once after the delay
     */
    public ScheduledFuture<?> schedule(final Runnable runnable, final long delay, final TimeUnit unit) {
        return pool.schedule(new LoggingRunnable(runnable), delay, unit);
    }

    /**
     * Run task repeatedly with the period between the end of one run and the start of the next
     */
    public ScheduledFuture<?> repeat(final Runnable runnable, final long period, final TimeUnit unit) {
        return pool.scheduleWithFixedDelay(new LoggingRunnable(runnable), period, period, unit);
    }

    public ScheduledExecutorService executor() {
        return pool;
    }

    /**
     * @param gracefully Wait for a running task to finish; pending delayed tasks are dropped either way
     */
    public void shutdown(final boolean gracefully) {
        log.debug("Shutdown scheduler {} gracefully {}", prefix, gracefully);
        if(gracefully) {
            pool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
            pool.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
            pool.shutdown();
            try {
                if(!pool.awaitTermination(60L, TimeUnit.SECONDS)) {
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

    /**
     * Keeps a repeating task scheduled when one run fails
     */
    private static final class LoggingRunnable implements Runnable {
        private final Runnable proxy;

        LoggingRunnable(final Runnable proxy) {
            this.proxy = proxy;
        }

        @Override
        public void run() {
            try {
                proxy.run();
            }
            catch(RuntimeException e) {
                log.error(String.format("Failure running scheduled task %s", proxy), e);
            }
        }
    }
}
