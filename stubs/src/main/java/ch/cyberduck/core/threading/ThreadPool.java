/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.threading;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Pool of worker threads
 */
public interface ThreadPool {
    /**
     * Thread priority, ordered from lowest to highest
     */
    enum Priority {
        low(Thread.MIN_PRIORITY),
        norm(Thread.NORM_PRIORITY),
        max(Thread.MAX_PRIORITY);

        private final int priority;

        Priority(final int priority) {
            this.priority = priority;
        }

        public int getPriority() {
            return priority;
        }
    }

    /**
     * Submit task for execution
     *
     * @throws java.util.concurrent.RejectedExecutionException when the pool is shut down
     */
    <T> Future<T> execute(Callable<T> command);

    /**
     * @return Executor running the tasks of this pool
     */
    ExecutorService executor();

    /**
     * @param gracefully Wait for running tasks to finish instead of interrupting them
     */
    void shutdown(boolean gracefully);
}
