/*
 * Runs writes and deletes for a wrapped metadata service on one background thread, so callers
 * don't wait, while reads, evict and purge run at once on the caller's thread. Because of this, a
 * read issued right after a write may not see it until the queued task has run. A counter tracks
 * submitted tasks whose results have not yet been taken from the completion queue. Flush drains
 * results until that counter reaches zero, and submissions remove finished results once the queue
 * grows past the cache limit. Both of these take the same fair lock.
 */
package ch.iterate.mountainduck.sync.metadata;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.exception.LocalAccessDeniedException;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.threading.LoggingUncaughtExceptionHandler;
import ch.cyberduck.core.threading.ThreadPool;
import ch.cyberduck.core.threading.ThreadPoolFactory;

import com.dd.plist.NSDictionary;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadedMetadataService<File> implements MetadataService<File> {
    private static final Logger log = LogManager.getLogger(ThreadedMetadataService.class.getName());

    /**
     * Read once from preferences; it sizes the pool's work queue for the one-argument constructor
     * and sets the point at which finished results are removed.
     */
    private static final int CACHE_LIMIT = PreferencesFactory.get().getInteger("fs.sync.metadata.cache.size");

    private final MetadataService<File> proxy;
    private final ThreadPool pool;
    private final CompletionService<Boolean> completion;
    /**
     * Receives each task's future when the task finishes; flush and cleanup take results from it.
     */
    private final LinkedBlockingQueue<Future<Boolean>> queue = new LinkedBlockingQueue<Future<Boolean>>();
    /**
     * Counts tasks submitted but not yet taken from the completion queue.
     */
    private final AtomicLong counter = new AtomicLong();
    /**
     * A fair lock lets flush and cleanup take turns draining results in arrival order.
     */
    private final ReentrantLock lock = new ReentrantLock(true);

    public ThreadedMetadataService(final MetadataService<File> proxy) {
        this(proxy, CACHE_LIMIT);
    }

    public ThreadedMetadataService(final MetadataService<File> proxy, final int capacity) {
        this.proxy = proxy;
        // A single thread runs queued tasks one at a time in submission order; the work queue
        // holds at most the given number of waiting tasks.
        this.pool = ThreadPoolFactory.get("metadata", 1, ThreadPool.Priority.norm, new LinkedBlockingQueue<Runnable>(capacity),
                new LoggingUncaughtExceptionHandler()
        );
        this.completion = new ExecutorCompletionService<Boolean>(pool.executor(),
                queue);
    }

    @Override
    public MetadataService<File> open(final Local directory) throws LocalAccessDeniedException {
        proxy.open(directory);
        return this;
    }

    @Override
    public void flush() {
        lock.lock();
        try {
            while(counter.get() > 0) {
                log.info("Await completion for {} submitted tasks", counter.get());
                try {
                    // Take blocks until a task finishes, and get rethrows that task's failure as
                    // ExecutionException.
                    completion.take().get();
                    counter.decrementAndGet();
                }
                catch(InterruptedException e) {
                    log.warn("Interrupt failure {}", e.toString());
                    // The interrupt flag is set again and waiting stops, leaving the counter at
                    // the number of results still outstanding.
                    Thread.currentThread().interrupt();
                    break;
                }
                catch(ExecutionException e) {
                    // A failed task is still counted as handled, so flush can reach zero.
                    counter.decrementAndGet();
                    log.warn("Unhandled failure {}", e.toString());
                }
            }
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public Future<Boolean> write(final File file, final MetadataStorage.Key key, final NSDictionary dictionary) {
        // Counting before submission means a flush already running also waits for this task.
        counter.incrementAndGet();
        return this.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The background thread waits for the wrapped service's future, so the result
                // reflects the actual outcome.
                return proxy.write(file, key, dictionary).get();
            }
        });
    }

    @Override
    public NSDictionary read(final File file, final MetadataStorage.Key key) {
        return proxy.read(file, key);
    }

    @Override
    public Future<Boolean> delete(final File file, final MetadataStorage.Key key) {
        counter.incrementAndGet();
        return this.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return proxy.delete(file, key).get();
            }
        });
    }

    private Future<Boolean> submit(final Callable<Boolean> callable) {
        final Future<Boolean> submit = completion.submit(callable);
        cleanup();
        return submit;
    }

    private void cleanup() {
        // With a limit of 1000, the 1001st finished result triggers removal of every finished
        // result currently queued; poll doesn't block, so unfinished tasks stay counted.
        if(queue.size() > CACHE_LIMIT) {
            lock.lock();
            try {
                log.debug("Cleanup completion queue with size {}", queue.size());
                while(completion.poll() != null) {
                    counter.decrementAndGet();
                }
            }
            finally {
                lock.unlock();
            }
        }
    }

    @Override
    public void close() {
        // The pool is shut down before the wrapped service is closed.
        pool.shutdown(true);
        proxy.close();
    }

    @Override
    public void evict(final File file) {
        proxy.evict(file);
    }

    @Override
    public void purge(final File file, final boolean retain) {
        proxy.purge(file, retain);
    }

    @Override
    public void destroy() {
        proxy.destroy();
    }
}
