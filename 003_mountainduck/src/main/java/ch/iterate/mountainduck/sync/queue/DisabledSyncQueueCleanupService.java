package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Host;

public class DisabledSyncQueueCleanupService implements SyncQueueCleanupService {
    @Override
    public void cleanup(final Host bookmark) {
        // Do not clean up queue
    }
}
