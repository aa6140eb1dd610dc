/*
 * Runs each index request again and again on one scheduler thread: the first run starts at once
 * and each next run starts a configured number of seconds after the previous run, including its
 * flush, has returned. Each index call adds one more recurring task; as they share the single
 * thread, they never run at the same time. Every other call passes straight to the wrapped
 * indexer, and shutdown cancels the recurring tasks before shutting that indexer down.
 */
package ch.iterate.mountainduck.sync.indexer;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.threading.NamedThreadFactory;
import ch.cyberduck.core.threading.ThreadPool;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.indexer.DirectoryIndexer;
import ch.iterate.mountainduck.indexer.IndexerCallback;
import ch.iterate.mountainduck.service.ReloadService;
import ch.iterate.mountainduck.sync.cache.CacheCallbacks;
import ch.iterate.mountainduck.sync.queue.QueueReadSubmitter;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReschedulingDirectoryIndexer implements DirectoryIndexer {
    private static final Logger log = LogManager.getLogger(ReschedulingDirectoryIndexer.class.getName());

    private final DirectoryIndexer proxy;
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1,
            new NamedThreadFactory("directory-indexer-scheduler"));

    public ReschedulingDirectoryIndexer(final DirectoryIndexer proxy) {
        this.proxy = proxy;
    }

    @Override
    public void index(final Path directory, final IndexerCallback index, final QueueReadSubmitter read, final CacheCallbacks cache, final ReloadService reload, final ThreadPool.Priority priority, final Action action) {
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // A stopped or paused indexer only skips this run; the task stays scheduled and
                // checks the status again after the next delay.
                switch(proxy.getStatus()) {
                    case stopped:
                    case paused:
                        // Do not schedule anything
                        log.warn("Skip scheduling indexer because of status {}", proxy.getStatus());
                        return;
                }
                log.info("Run indexer {} for {}", proxy, directory);
                proxy.index(directory, index, read, cache, reload, priority, action);
                log.info("Wait for indexer {} to complete indexing {}", proxy, directory);
                try {
                    // The delay before the next run counts from when run returns, so calling flush
                    // here makes it wait for the wrapped indexer's flush as well as its index.
                    proxy.flush();
                }
                catch(BackgroundException e) {
                    // Only BackgroundException is caught here; an exception that escapes run stops
                    // any later run of this recurring task.
                    log.warn("Unhandled failure {}", e.toString());
                }
                log.info("Reschedule indexing {} after flush", directory);
            }
        }, 0L, PreferencesFactory.get().getLong("fs.sync.indexer.period.seconds"), TimeUnit.SECONDS);
    }

    @Override
    public void cache(final Path file, final QueueReadSubmitter read, final CacheCallbacks cache, final IndexerCallback index) {
        proxy.cache(file, read, cache, index);
    }

    @Override
    public void purge(final Path file, final CacheCallbacks cache) {
        proxy.purge(file, cache);
    }

    @Override
    public void flush() throws BackgroundException {
        proxy.flush();
    }

    @Override
    public void shutdown() {
        // shutdownNow cancels pending recurring runs and interrupts any run in progress before the
        // wrapped indexer is shut down.
        executor.shutdownNow();
        proxy.shutdown();
    }

    @Override
    public void pause(final Filesystem.Pause cause) {
        proxy.pause(cause);
    }

    @Override
    public void resume(final Filesystem.Resume cause) {
        proxy.resume(cause);
    }

    @Override
    public Status getStatus() {
        return proxy.getStatus();
    }

    @Override
    public Stats stats() {
        return proxy.stats();
    }

    @Override
    public DirectoryIndexer withListener(final Listener listener) {
        proxy.withListener(listener);
        // Returns this wrapper rather than the proxy, so chained calls keep going through the
        // rescheduling layer.
        return this;
    }
}
