/*
 * Runs another DirectoryIndexer's index, cache and purge requests on a "directory-indexer" thread
 * pool whose work queue is a priority queue. Each request becomes a callable wrapped in a
 * TaskBackgroundAction. submit adds it to the registry unless an equal entry is already there, and
 * each task removes its own entry when it finishes, so the registry holds the work that is queued
 * or running. A status value (idle, paused, stopped), changed under the sync lock, decides whether
 * submit accepts work and whether queued index and cache tasks still call the proxy. pause and
 * shutdown cancel the registered actions and clear the registry, and flush loops until the
 * registry is empty.
 */
package ch.iterate.mountainduck.sync.indexer;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.threading.BackgroundAction;
import ch.cyberduck.core.threading.BackgroundActionRegistry;
import ch.cyberduck.core.threading.LoggingUncaughtExceptionHandler;
import ch.cyberduck.core.threading.ThreadPool;
import ch.cyberduck.core.threading.ThreadPoolFactory;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.indexer.DirectoryIndexer;
import ch.iterate.mountainduck.indexer.IndexerCallback;
import ch.iterate.mountainduck.service.ReloadService;
import ch.iterate.mountainduck.sync.cache.CacheCallbacks;
import ch.iterate.mountainduck.sync.queue.QueueReadSubmitter;

import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.concurrent.ConcurrentUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadedDirectoryIndexer implements DirectoryIndexer {
    private static final Logger log = LogManager.getLogger(ThreadedDirectoryIndexer.class.getName());

    private final ThreadPool pool;
    private final CompletionService<Void> completion;

    private final DirectoryIndexer proxy;
    private final BackgroundActionRegistry registry;
    private final Lock sync = new ReentrantLock();
    /**
     * The indexer starts paused when the preference "fs.sync.queue.paused" is true, otherwise
     * idle. From paused, only a resume with the user cause returns it to idle, so until then
     * submit rejects every request.
     */
    private final AtomicReference<Status> status = new AtomicReference<>(
            PreferencesFactory.get().getBoolean("fs.sync.queue.paused") ? Status.paused : Status.idle
    );

    public ThreadedDirectoryIndexer(final DirectoryIndexer proxy) {
        this(proxy, new BackgroundActionRegistry(), PreferencesFactory.get().getInteger("fs.sync.indexer.pool.size"),
                ThreadPool.Priority.valueOf(PreferencesFactory.get().getProperty("fs.sync.indexer.pool.priority")));
    }

    public ThreadedDirectoryIndexer(final DirectoryIndexer proxy, final BackgroundActionRegistry registry, final int concurrency, final ThreadPool.Priority priority) {
        this.proxy = proxy;
        this.registry = registry;
        // The concurrency value is only the initial capacity of the PriorityBlockingQueue, which
        // grows without bound, so any number of tasks can wait.
        this.pool = ThreadPoolFactory.get("directory-indexer", concurrency, priority, new PriorityBlockingQueue<>(concurrency), new LoggingUncaughtExceptionHandler());
        // Futures of finished tasks are collected here, so flush can poll them as they complete.
        this.completion = new PriorityCompletionService<>(pool.executor());
    }

    @Override
    public void flush() throws BackgroundException {
        // The proxy is flushed first, and only then does this method wait for the tasks this
        // wrapper has queued.
        proxy.flush();
        // Await completion of all submitted tasks
        while(!registry.isEmpty()) {
            log.info("Await completion for {} submitted tasks in indexer", registry.size());
            try {
                // Waits at most one second for a finished task. Null means none finished yet, and
                // the loop checks the registry again.
                final Future<Void> future = completion.poll(1L, TimeUnit.SECONDS);
                if(null == future) {
                    continue;
                }
                future.get(1L, TimeUnit.SECONDS);
            }
            catch(InterruptedException | ExecutionException e) {
                log.warn("Unhandled failure {}", e.toString());
                // An ExecutionException is only logged and the wait goes on. An interrupt restores
                // the thread's flag and returns while tasks may still be pending.
                if(e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            catch(TimeoutException e) {
                // Poll again
            }
        }
    }

    @Override
    public void shutdown() {
        // Iterates over a snapshot array. If the registry shrinks between size() and toArray, the
        // presized array has null slots, which are skipped here.
        for(BackgroundAction<?> action : registry.toArray(new BackgroundAction[registry.size()])) {
            if(null == action) {
                continue;
            }
            action.cancel();
        }
        proxy.shutdown();
        pool.shutdown(false);
        registry.clear();
        // Once stopped, submit rejects new work and queued index and cache tasks skip the proxy.
        status.set(Status.stopped);
    }

    @Override
    public void pause(final Filesystem.Pause cause) {
        log.debug("Await lock {} for pause with event {}", sync, cause);
        sync.lock();

        log.debug("Acquired lock {}", sync);
        try {
            // Only an idle indexer pauses. Pausing when already paused or stopped changes nothing
            // and does not reach the proxy.
            switch(status.get()) {
                case idle:
                    log.debug("Pause indexer {}", proxy);
                    // Cancel all pending tasks in queue
                    for(BackgroundAction<?> action : registry.toArray(new BackgroundAction[registry.size()])) {
                        if(null == action) {
                            continue;
                        }
                        action.cancel();
                    }
                    // Purge task registry
                    registry.clear();
                    // A user pause gives paused, and any other cause gives stopped. Example: after
                    // a non-user pause, resume with any cause returns to idle, but after a user
                    // pause only a user resume does.
                    status.set(cause == Filesystem.Pause.user ? Status.paused : Status.stopped);
                    proxy.pause(cause);
            }
        }
        finally {
            sync.unlock();
        }
    }

    @Override
    public void resume(final Filesystem.Resume cause) {
        log.debug("Await lock {} for resume with event {}", sync, cause);
        sync.lock();

        log.debug("Acquired lock {}", sync);
        try {
            switch(status.get()) {
                case stopped:
                    log.debug("Resume indexer {}", proxy);
                    status.set(Status.idle);
                    break;
                case paused:
                    if(cause == Filesystem.Resume.user) {
                        log.debug("Resume indexer {}", proxy);
                        status.set(Status.idle);
                    }
            }
            // The proxy is resumed whatever this wrapper's status was and whether or not it
            // changed.
            proxy.resume(cause);
        }
        finally {
            sync.unlock();
        }
    }

    @Override
    public Status getStatus() {
        switch(status.get()) {
            case idle:
                // While idle, queued or running tasks report busy. With an empty registry the
                // proxy's own status is reported.
                return registry.isEmpty() ? proxy.getStatus() : Status.busy;
            default:
                return status.get();
        }
    }

    @Override
    public Stats stats() {
        return new Stats(registry.size());
    }

    @Override
    public DirectoryIndexer withListener(final Listener listener) {
        proxy.withListener(listener);
        return this;
    }

    @Override
    public void index(final Path directory, final IndexerCallback index, final QueueReadSubmitter read,
                      final CacheCallbacks cache, final ReloadService reload, final ThreadPool.Priority priority,
                      final Action action) {
        // Status is checked again when the task runs, because a pause can happen after the task
        // was queued but before a pool thread takes it.
        final ThreadPoolPriorityCallable task = new ThreadPoolPriorityCallable(priority, directory) {
            @Override
            public Void call() {
                try {
                    switch(status.get()) {
                        case stopped:
                        case paused:
                            log.debug("Skip indexing directory {} because of status {}", directory, status);
                            break;
                        default:
                            proxy.index(directory, index, read, cache, reload, priority, action);
                    }
                    return null;
                }
                finally {
                    // Wraps this same task again to remove its registry entry.
                    registry.remove(new TaskBackgroundAction(this));
                }
            }
        };
        log.debug("Index directory {}", directory);
        this.submit(new TaskBackgroundAction(task));
    }

    @Override
    public void cache(final Path file, final QueueReadSubmitter read, final CacheCallbacks cache,
                      final IndexerCallback index) {
        // Cache requests always use the highest pool priority, whatever priority the caller used
        // for indexing.
        final ThreadPoolPriorityCallable task = new ThreadPoolPriorityCallable(
                ThreadPool.Priority.max, file) {
            @Override
            public Void call() {
                try {
                    switch(status.get()) {
                        case stopped:
                        case paused:
                            log.debug("Skip caching {} because of status {}", file, status);
                            break;
                        default:
                            proxy.cache(file, read, cache, index);
                    }
                }
                finally {
                    registry.remove(new TaskBackgroundAction(this));
                }
                return null;
            }
        };
        if(log.isInfoEnabled()) {
            log.debug("Cache file {}", file);
        }
        this.submit(new TaskBackgroundAction(task));
    }

    /**
     * Submit task if registry does not already contain the task
     */
    protected Future<Void> submit(final TaskBackgroundAction action) {
        sync.lock();
        try {
            // Holding sync makes the status check and the contains/add pair atomic with respect to
            // pause, resume and concurrent submits.
            switch(status.get()) {
                case stopped:
                case paused:
                    log.warn("Skip submitting {}", action);
                    // A rejected request gets an already completed future with a null result, not
                    // an exception.
                    return ConcurrentUtils.constantFuture(null);
                default:
                    if(!registry.contains(action)) {
                        registry.add(action);
                        return completion.submit(action.getTask());
                    }
                    // For a duplicate, nothing runs a second time. The caller gets a completed
                    // null future rather than the future of the task already queued.
                    return ConcurrentUtils.constantFuture(null);
            }
        }
        finally {
            sync.unlock();
        }
    }

    @Override
    public void purge(final Path file, final CacheCallbacks cache) {
        final ThreadPoolPriorityCallable task = new ThreadPoolPriorityCallable(
                ThreadPool.Priority.max, file) {
            @Override
            public Void call() {
                try {
                    // Unlike index and cache, this task calls the proxy without checking status
                    // again when it runs. Only submit filters purge requests by status.
                    proxy.purge(file, cache);
                }
                finally {
                    registry.remove(new TaskBackgroundAction(this));
                }
                return null;
            }
        };
        if(log.isInfoEnabled()) {
            log.debug("Purge file {}", file);
        }
        this.submit(new TaskBackgroundAction(task));
    }
}
