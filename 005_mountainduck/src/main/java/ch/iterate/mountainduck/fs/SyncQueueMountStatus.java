/*
 * Turns the sync queue's status into a mount state. A busy queue means busy; none, stopped,
 * pausing and paused all mean closed; any other status counts as idle.
 */
package ch.iterate.mountainduck.fs;

import ch.iterate.mountainduck.sync.queue.SyncQueue;

public class SyncQueueMountStatus implements MountStatus {
    private final SyncQueue queue;

    public SyncQueueMountStatus(final SyncQueue queue) {
        this.queue = queue;
    }

    @Override
    public Filesystem.State getMountStatus() {
        switch(queue.getStatus()) {
            case none:
                return Filesystem.State.closed;
            case busy:
                return Filesystem.State.busy;
            case stopped:
            case pausing:
            case paused:
                return Filesystem.State.closed;
            default:
                return Filesystem.State.idle;
        }
    }
}
