/*
 * Runs the index and purge requests of a wrapped indexer on a dedicated thread pool whose work
 * queue is a priority queue, so tasks are ordered by priority. Each task is added to the registry
 * before it is submitted, and it removes itself in a finally block when it ends, so the registry
 * holds the tasks that have not yet finished. flush waits on the completion service until the
 * registry is empty. shutdown cancels the registered tasks, shuts down the wrapped indexer and
 * then the pool, and clears the registry last.
 */
package ch.iterate.mountainduck.sync.quota;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.threading.BackgroundAction;
import ch.cyberduck.core.threading.BackgroundActionRegistry;
import ch.cyberduck.core.threading.LoggingUncaughtExceptionHandler;
import ch.cyberduck.core.threading.ThreadPool;
import ch.cyberduck.core.threading.ThreadPoolFactory;
import ch.iterate.mountainduck.sync.cache.LocalCacheIndexer;
import ch.iterate.mountainduck.sync.indexer.PriorityCompletionService;
import ch.iterate.mountainduck.sync.indexer.TaskBackgroundAction;
import ch.iterate.mountainduck.sync.indexer.ThreadPoolPriorityCallable;

import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadedLocalCacheIndexer implements LocalCacheIndexer {
    private static final Logger log = LogManager.getLogger(ThreadedLocalCacheIndexer.class.getName());

    private final ThreadPool pool;

    /**
     * Submit indexer task to pool
     */
    private final CompletionService<Void> completion;

    /**
     * Receives the real index and purge calls, which run on pool threads rather than on the
     * caller's thread.
     */
    private final LocalCacheIndexer proxy;

    /**
     * Active runnables
     */
    private final BackgroundActionRegistry registry;

    /**
     * Reads the pool size and priority from preferences; Enum.valueOf throws
     * IllegalArgumentException if the priority property is not the exact name of a constant.
     */
    public ThreadedLocalCacheIndexer(final LocalCacheIndexer proxy) {
        this(proxy, new BackgroundActionRegistry(), PreferencesFactory.get().getInteger("fs.sync.cache.indexer.pool.size"), ThreadPool.Priority.valueOf(PreferencesFactory.get().getProperty("fs.sync.cache.indexer.pool.priority")), "cache");
    }

    public ThreadedLocalCacheIndexer(final LocalCacheIndexer proxy, final BackgroundActionRegistry registry,
                                       final int concurrency, final ThreadPool.Priority priority, final String prefix) {
        this.proxy = proxy;
        this.registry = registry;
        // The thread name prefix becomes "<prefix>-indexer", for example "cache-indexer" from the
        // default constructor; a PriorityBlockingQueue is unbounded, so concurrency only sets its
        // initial capacity.
        this.pool = ThreadPoolFactory.get(String.format("%s-indexer", prefix), concurrency, priority,
                new PriorityBlockingQueue<Runnable>(concurrency), new LoggingUncaughtExceptionHandler());
        // Wraps the pool's executor so flush can poll the futures of finished tasks in completion
        // order.
        this.completion = new PriorityCompletionService<>(this.pool.executor());
    }

    @Override
    public void index(final Path directory, final LocalCacheQuotaStrategy strategy, final ThreadPool.Priority priority) {
        // The finally block removes the task from the registry even when the wrapped indexer
        // throws, so flush does not keep waiting on a task that failed.
        final ThreadPoolPriorityCallable task = new ThreadPoolPriorityCallable(priority, directory) {
            @Override
            public Void call() {
                try {
                    proxy.index(directory, strategy, priority);
                    return null;
                }
                finally {
                    registry.remove(new TaskBackgroundAction(this));
                }
            }
        };
        log.debug("Index directory {}", directory);
        // Unlike purge, index requests are not checked against the registry, so repeated calls for
        // one directory each queue a task.
        this.submit(new TaskBackgroundAction(task));
    }

    @Override
    public void purge(final Path file) throws BackgroundException {
        // Purges always run at maximum priority, whatever the priority of pending index tasks.
        final ThreadPoolPriorityCallable task = new ThreadPoolPriorityCallable(ThreadPool.Priority.max, file) {
            @Override
            public Void call() throws BackgroundException {
                try {
                    proxy.purge(file);
                    return null;
                }
                finally {
                    registry.remove(new TaskBackgroundAction(this));
                }
            }
        };
        // Submits nothing when the registry already holds an action equal to a wrapper of this
        // task, so an equal pending purge is not queued twice.
        if(!registry.contains(new TaskBackgroundAction(task))) {
            if(log.isInfoEnabled()) {
                log.debug("Purge file {}", file);
            }
            this.submit(new TaskBackgroundAction(task));
        }
    }

    @Override
    public void flush() {
        // The registry, not the completion service, decides when flushing is done, so any task
        // that is submitted while flush is waiting is also awaited.
        while(!registry.isEmpty()) {
            log.info("Await completion for {} submitted tasks in indexer", registry.size());
            // Submitted runnables
            try {
                // Waits up to one second for a finished task; null means none finished in that
                // time, and the loop checks the registry again.
                final Future<Void> future = completion.poll(1, TimeUnit.SECONDS);
                if(null == future) {
                    continue;
                }
                future.get(1, TimeUnit.SECONDS);
            }
            catch(InterruptedException | ExecutionException e) {
                // A failed task is logged and the loop goes on; an interrupt restores the thread's
                // flag and returns at once, leaving queued tasks running.
                log.warn("Unhandled failure {}", e.toString(), e);
                if(e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            catch(TimeoutException e) {
                // Task in progress. Loop again to get the result
            }
        }
    }

    /**
     * Adding to the registry before submitting means a task that finishes at once cannot run its
     * finally removal before the add, which would leave a stale entry and make flush loop forever.
     */
    protected Future<Void> submit(final TaskBackgroundAction action) {
        registry.add(action);
        return completion.submit(action.getTask());
    }

    @Override
    public void shutdown() {
        // Iterates a snapshot array, because running tasks remove themselves from the registry at
        // the same time; if the registry shrinks between size() and toArray, the slot after the
        // last element is null, hence the null check.
        for(BackgroundAction action : registry.toArray(new BackgroundAction[registry.size()])) {
            if(action != null) {
                action.cancel();
            }
        }
        proxy.shutdown();
        pool.shutdown(false);
        // Clearing the registry last makes a later flush return at once, even for tasks that were
        // cancelled but never ran.
        registry.clear();
    }
}
