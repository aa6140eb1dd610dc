/*
 * Handles errors reported by a directory indexer by asking SyncQueuePauseDiagnostics to classify
 * each failure. When the verdict is cancel, it pauses both the indexer and the sync queue;
 * otherwise it only logs the failure, and indexing and syncing go on.
 */
package ch.iterate.mountainduck.sync;

import ch.cyberduck.core.exception.BackgroundException;
import ch.iterate.mountainduck.indexer.DirectoryIndexer;
import ch.iterate.mountainduck.indexer.DirectoryIndexerErrorCallback;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SyncPauseDirectoryIndexerErrorCallback implements DirectoryIndexerErrorCallback {
    private static final Logger log = LogManager.getLogger(SyncPauseDirectoryIndexerErrorCallback.class.getName());

    private final DirectoryIndexer indexer;
    private final SyncQueue queue;

    public SyncPauseDirectoryIndexerErrorCallback(final DirectoryIndexer indexer, final SyncQueue queue) {
        this.indexer = indexer;
        this.queue = queue;
    }

    @Override
    public void error(final BackgroundException failure) {
        // A fresh diagnostics object classifies every failure, and only the cancel verdict changes
        // any state.
        switch(new SyncQueuePauseDiagnostics().determine(failure)) {
            case cancel:
                log.warn(String.format("Pause indexer scheduler after failure %s", failure));
                indexer.pause();
                // The queue is set to stopped and is given the failure that caused the pause.
                queue.pause(SyncQueue.Status.stopped, failure);
                break;
            // Every other verdict lands here and leaves the indexer and the queue running.
            default:
                log.warn(String.format("Ignore indexer failure %s", failure));
        }
    }
}
