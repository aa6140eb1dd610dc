/*
 * Runs cache-quota indexing periodically on one scheduler thread and purges what the enabled
 * eviction strategies select. Each run builds a fresh chain from preferences, lets the proxy index
 * the directory through it, flushes the proxy to wait for completion, then purges each collected
 * file through the proxy. Only files in the synced state are evaluated; any other state is
 * skipped.
 */
package ch.iterate.mountainduck.sync.quota;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.threading.NamedThreadFactory;
import ch.cyberduck.core.threading.ThreadPool;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.sync.cache.LocalCacheIndexer;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.status.PlaceholderStatusService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReschedulingLocalCacheQuotaIndexer implements LocalCacheIndexer {
    private static final Logger log = LogManager.getLogger(ReschedulingLocalCacheQuotaIndexer.class.getName());

    private final LocalCacheIndexer proxy;

    private final MetadataService<Path> metadata;

    /**
     * A single thread, so scheduled runs never overlap one another.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1,
            new NamedThreadFactory("quota-indexer-scheduler"));

    private final Preferences preferences = PreferencesFactory.get();

    private final FileStatusService status;

    public ReschedulingLocalCacheQuotaIndexer(final LocalCacheIndexer proxy, final MetadataService<Path> metadata) {
        this.proxy = proxy;
        this.metadata = metadata;
        status = new PlaceholderStatusService(metadata);
    }

    @Override
    public void index(final Path directory, final LocalCacheQuotaStrategy strategy, final ThreadPool.Priority priority) {
        // Fixed delay: the first run starts immediately and each later run starts the configured
        // number of seconds after the previous one ends. An unchecked exception escaping run stops
        // later runs of this task.
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                log.info("Run indexer {} for {} with strategy {}", proxy, directory, strategy);
                // Strategies are rebuilt every run, so preference changes apply on the next run
                // and no collected state carries over between runs.
                List<LocalCacheQuotaStrategy> strategies = new ArrayList<>();
                if(preferences.getBoolean("fs.sync.cache.indexer.strategy.size.enable")) {
                    strategies.add(new SizeLimitLocalCacheQuotaStrategy(metadata));
                }
                if(preferences.getBoolean("fs.sync.cache.indexer.strategy.lru.enable")) {
                    strategies.add(new LastAccessLocalCacheQuotaStrategy(metadata));
                }
                // With both strategy preferences off, a run only logs.
                if(!strategies.isEmpty()) {
                    // Chain of strategies for eviction
                    LocalCacheQuotaStrategy chain = new ChainedLocalCacheQuotaStrategy(strategies.toArray(new LocalCacheQuotaStrategy[0])) {
                        @Override
                        public void visit(final Path file) {
                            // Directories are never offered to the strategies.
                            if(file.isDirectory()) {
                                // Ignore
                                return;
                            }
                            final FileStatusService.Status state = status.getStatus(file);
                            if(state.getState() == FileStatusService.SyncState.synced) {
                                super.visit(file);
                            }
                            else {
                                log.debug("Skip evaluating {} with status {}", file, state);
                            }
                        }
                    };
                    // finish is only called after flush, so a proxy that indexes asynchronously
                    // has completed every visit before candidates are collected.
                    proxy.index(directory, chain, priority);
                    log.info("Wait for indexer {} to complete indexing {}", proxy, directory);
                    proxy.flush();
                    log.debug("Collect files from cache quota strategies {}", chain);
                    for(Path f : chain.finish()) {
                        try {
                            // Purges through this class, which forwards to the proxy; a failure on
                            // one file is logged and the loop continues with the rest.
                            ReschedulingLocalCacheQuotaIndexer.this.purge(f);
                        }
                        catch(BackgroundException e) {
                            log.error("Ignore failure {} purging file {}", e, f);
                        }
                    }
                }
                else {
                    log.info("Skip indexing {} as no strategy has been enabled", directory);
                }
                log.info("Reschedule indexing {} after flush", directory);
            }
        }, 0, preferences.getLong("fs.sync.cache.indexer.period.seconds"), TimeUnit.SECONDS);
    }

    @Override
    public void purge(final Path file) throws BackgroundException {
        proxy.purge(file);
    }

    @Override
    public void flush() {
        proxy.flush();
    }

    @Override
    public void shutdown() {
        // Stop scheduled thread
        executor.shutdownNow();
        // shutdownNow cancels future runs and interrupts a running one; the proxy is shut down
        // afterwards.
        proxy.shutdown();
    }
}
