/*
 * Forwards background status to a wrapped listener, indexer and transfer progress straight
 * through. With several mounts, a stopped or pausing queue status is replaced by busy when a
 * mounted filesystem's queue is busy.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.transfer.TransferProgress;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.FilesystemMountRegistry;
import ch.iterate.mountainduck.indexer.DirectoryIndexer;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

import java.util.Set;

/**
 * With multiple mounts, replace stopped or pausing status with busy status of any mounted filesystem
 */
public class MountRegistryBackgroundStatusListener implements BackgroundStatusListener {

    private final BackgroundStatusListener proxy;

    public MountRegistryBackgroundStatusListener(final BackgroundStatusListener proxy) {
        this.proxy = proxy;
    }

    @Override
    public void refresh(final SyncQueue.Status status) {
        switch(status) {
            case stopped:
            case pausing: {
                // Reads every registered mount at each event, including the one that reported the
                // status.
                final Set<Filesystem> mountpoints = FilesystemMountRegistry.get().values();
                // With three mounts of which two are busy, busy is forwarded twice. With none
                // busy, nothing is forwarded and the stopped or pausing status is dropped.
                if(mountpoints.size() > 1) {
                    for(Filesystem m : mountpoints) {
                        final SyncQueue.Status q = m.getQueue().getStatus();
                        // Only busy is forwarded; any other status of a mount is ignored.
                        switch(q) {
                            case busy:
                                proxy.refresh(q);
                                break;
                        }
                    }
                }
                else {
                    // Single mount
                    proxy.refresh(status);
                }
                break;
            }
            default:
                // Every status other than stopped and pausing is passed on as is.
                proxy.refresh(status);
        }
    }

    @Override
    public void refresh(final DirectoryIndexer.Status status) {
        proxy.refresh(status);
    }

    @Override
    public void refresh(final TransferProgress progress) {
        proxy.refresh(progress);
    }
}
