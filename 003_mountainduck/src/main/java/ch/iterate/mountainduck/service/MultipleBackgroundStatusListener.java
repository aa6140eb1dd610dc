/*
 * Broadcasts each background status or progress event to a fixed list of listeners, in the order
 * they were passed.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.transfer.TransferProgress;
import ch.iterate.mountainduck.indexer.DirectoryIndexer;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

public class MultipleBackgroundStatusListener implements BackgroundStatusListener {

    private final BackgroundStatusListener[] targets;

    public MultipleBackgroundStatusListener(final BackgroundStatusListener... targets) {
        // Keeps the varargs array itself; with no targets, every refresh does nothing.
        this.targets = targets;
    }

    @Override
    public void refresh(final SyncQueue.Status status) {
        // A listener that throws stops delivery to the listeners after it.
        for(BackgroundStatusListener target : targets) {
            target.refresh(status);
        }
    }

    @Override
    public void refresh(final DirectoryIndexer.Status status) {
        for(BackgroundStatusListener target : targets) {
            target.refresh(status);
        }
    }

    @Override
    public void refresh(final TransferProgress progress) {
        for(BackgroundStatusListener target : targets) {
            target.refresh(progress);
        }
    }
}
