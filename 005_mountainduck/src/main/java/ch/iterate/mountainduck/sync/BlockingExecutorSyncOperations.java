/*
 * Sync operations that run their work through a BlockingWorkerExecutor bound to the pool's host,
 * with alerts suppressed by DisabledAlertCallback. All other behaviour comes unchanged from
 * ExecutorSyncOperations.
 */
package ch.iterate.mountainduck.sync;

import ch.cyberduck.core.Controller;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.pool.SessionPool;
import ch.cyberduck.core.threading.DisabledAlertCallback;
import ch.iterate.mountainduck.fs.MountResolver;
import ch.iterate.mountainduck.sync.cache.CacheCallbacks;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.queue.SyncQueue;
import ch.iterate.mountainduck.threading.BlockingWorkerExecutor;

public class BlockingExecutorSyncOperations extends ExecutorSyncOperations {

    public BlockingExecutorSyncOperations(final Controller controller,
                                          final SessionPool fs, final MetadataService<Path> metadata,
                                          final CacheCallbacks callbacks, final MountResolver mount, final SyncQueue.Listener listener) {
        // The executor is built inline because it must exist before the superclass constructor
        // runs, and it shares the same controller that is passed on.
        super(new BlockingWorkerExecutor(controller, fs.getHost(), new DisabledAlertCallback()),
                controller, fs, metadata, callbacks, mount, listener);
    }
}
