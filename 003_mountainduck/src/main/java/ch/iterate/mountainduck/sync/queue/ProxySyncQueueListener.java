/*
 * Sends each listener event to every listener in the given set, in the set's iteration order. The
 * set is kept by reference, not copied, so its owner's later additions and removals apply from the
 * next event on.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.transfer.TransferProgress;
import ch.iterate.mountainduck.fs.FileStatusService;

import java.util.Set;

public class ProxySyncQueueListener implements SyncQueue.Listener {
    private final Set<SyncQueue.Listener> proxies;

    public ProxySyncQueueListener(final Set<SyncQueue.Listener> proxies) {
        this.proxies = proxies;
    }

    @Override
    public void fileStatusChanged(Set<Path> file, Operation operation, FileStatusService.Status status) {
        // An exception from one listener ends the loop, so listeners after it in the set do not
        // receive this event.
        for(SyncQueue.Listener proxy : proxies) {
            proxy.fileStatusChanged(file, operation, status);
        }
    }

    @Override
    public void queueStatusChanged(SyncQueue.Status status) {
        for(SyncQueue.Listener proxy : proxies) {
            proxy.queueStatusChanged(status);
        }
    }

    @Override
    public void transferStatusChanged(final TransferProgress progress) {
        for(SyncQueue.Listener proxy : proxies) {
            proxy.transferStatusChanged(progress);
        }
    }
}
