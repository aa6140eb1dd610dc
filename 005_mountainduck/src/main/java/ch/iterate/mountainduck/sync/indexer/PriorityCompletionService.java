package ch.iterate.mountainduck.sync.indexer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A CompletionService that uses a supplied Executor to execute tasks.
 * This class arranges that submitted tasks are, upon completion, placed
 * on a queue accessible using {@code take}.  The class is lightweight
 * enough to be suitable for transient use when processing groups of
 * tasks.
 *
 * @param <V> the type of the tasks
 */
public class PriorityCompletionService<V> implements CompletionService<V> {
    private static final Logger log = LogManager.getLogger(PriorityCompletionService.class);

    private final ExecutorService executor;
    private final BlockingQueue<Future<V>> queue;

    /**
     * Wrapper executed by the executor; its comparison lets a priority queue in the executor order
     * the wrapped tasks.
     */
    private final class QueueingFuture
            extends FutureTask<Void>
            implements Comparable<QueueingFuture>
    {
        private final PriorityFutureTask<V> task;

        private QueueingFuture(final PriorityFutureTask<V> task) {
            // Runs the inner task as a Runnable, so its result and exception stay in the inner
            // task, which is what take returns.
            super(task, null);
            this.task = task;
        }

        @Override
        protected void done() {
            log.info("Add finished task {} to completion queue", task);
            // The inner task, not the wrapper, is queued so callers read its result; completion
            // order follows finish time, not priority.
            queue.add(task);
        }

        @Override
        public int compareTo(PriorityCompletionService<V>.QueueingFuture o) {
            return task.compareTo(o.task);
        }
    }

    /**
     * Creates a PriorityCompletionService using the supplied
     * executor for base task execution and a
     * {@link LinkedBlockingQueue} as a completion queue.
     *
     * @param executor the executor to use
     */
    public PriorityCompletionService(ExecutorService executor) {
        this(executor, new LinkedBlockingQueue<Future<V>>());
    }

    /**
     * Creates a PriorityCompletionService using the supplied
     * executor for base task execution and the supplied queue as its
     * completion queue.
     *
     * @param executor        the executor to use
     * @param completionQueue the queue to use as the completion queue
     *                        normally one dedicated for use by this service. This
     *                        queue is treated as unbounded -- failed attempted
     *                        {@code Queue.add} operations for completed tasks cause
     *                        them not to be retrievable.
     */
    public PriorityCompletionService(ExecutorService executor,
                                     BlockingQueue<Future<V>> completionQueue) {
        this.executor = executor;
        this.queue = completionQueue;
    }

    @Override
    public Future<V> submit(Callable<V> task) {
        // Only PriorityCallable tasks are accepted; any other Callable fails here with
        // ClassCastException.
        PriorityFutureTask<V> f = new PriorityFutureTask<V>((PriorityCallable<V>) task);
        executor.execute(new QueueingFuture(f));
        // The returned future is the same object later delivered by take and poll.
        return f;
    }

    @Override
    public Future<V> submit(final Runnable task, final V result) {
        // Plain runnables have no priority, so they are rejected.
        throw new UnsupportedOperationException();
    }

    @Override
    public Future<V> take() throws InterruptedException {
        return queue.take();
    }

    @Override
    public Future<V> poll() {
        return queue.poll();
    }

    @Override
    public Future<V> poll(long timeout, TimeUnit unit)
            throws InterruptedException {
        return queue.poll(timeout, unit);
    }
}
