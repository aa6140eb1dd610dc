/*
 * Badge service that ignores icon registration and every status refresh.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.transfer.TransferProgress;
import ch.iterate.mountainduck.indexer.DirectoryIndexer;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

import java.util.Map;

public class DisabledFileBadgeService implements FileBadgeService {

    @Override
    public void register(final FileBadgeService.Icon icon) {
    }

    @Override
    public void refresh(final Map<Local, PathOperation> files, final SyncQueue.Status status) {
    }

    @Override
    public void refresh(final Map<Local, PathOperation> files, final DirectoryIndexer.Status status) {
    }

    @Override
    public void refresh(final TransferProgress progress) {
    }

    @Override
    public FileBadgeService withListener(final BackgroundStatusListener listener) {
        return this;
    }
}
