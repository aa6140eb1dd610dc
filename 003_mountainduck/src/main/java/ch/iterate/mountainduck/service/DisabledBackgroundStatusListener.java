/*
 * Listener whose refresh overloads all ignore their argument, so it can be passed wherever a
 * BackgroundStatusListener is required but nothing should react to status.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.transfer.TransferProgress;
import ch.iterate.mountainduck.indexer.DirectoryIndexer;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

public class DisabledBackgroundStatusListener implements BackgroundStatusListener {
    @Override
    public void refresh(final SyncQueue.Status status) {
    }

    @Override
    public void refresh(final DirectoryIndexer.Status status) {
    }

    @Override
    public void refresh(final TransferProgress progress) {
    }
}
