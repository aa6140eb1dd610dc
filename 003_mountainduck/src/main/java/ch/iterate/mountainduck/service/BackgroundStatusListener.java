/*
 * Receives status updates from three sources (the sync queue, the directory indexer and transfer
 * progress), each through its own refresh overload.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.transfer.TransferProgress;
import ch.iterate.mountainduck.indexer.DirectoryIndexer;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

public interface BackgroundStatusListener {
    void refresh(SyncQueue.Status status);

    void refresh(DirectoryIndexer.Status status);

    void refresh(TransferProgress progress);
}
