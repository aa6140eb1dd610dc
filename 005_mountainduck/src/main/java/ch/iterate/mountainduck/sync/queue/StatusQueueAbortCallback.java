/*
 * Queue callback that counts as stopped while the given queue's status is none, pausing, paused or
 * stopped. In that case validate throws a transfer-status cancel before the base check runs.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.exception.TransferStatusCanceledException;

public class StatusQueueAbortCallback extends ProxyQueueCallbacks {

    private final SyncQueue queue;

    public StatusQueueAbortCallback(final SyncQueue queue) {
        super(QueueCallbacks.DISABLED);
        this.queue = queue;
    }

    @Override
    public boolean isStopped() {
        // Any status not listed here, such as busy or idle, returns false and lets work continue.
        switch(queue.getStatus()) {
            case none:
            case pausing:
            case paused:
            case stopped:
                return true;
        }
        return false;
    }

    @Override
    public void validate() throws ConnectionCanceledException {
        if(this.isStopped()) {
            throw new TransferStatusCanceledException("Sync queue stopped");
        }
        super.validate();
    }
}
