/*
 * Cancel exception for sync conflicts. Both constructors use the localized "Sync Conflict" string
 * from the Disk table as the message, one with a cause and one without.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.LocaleFactory;

public class SyncOperationConflictException extends SyncOperationCanceledException {
    public SyncOperationConflictException() {
        super(LocaleFactory.localizedString("Sync Conflict", "Disk"));
    }

    public SyncOperationConflictException(Throwable cause) {
        super(LocaleFactory.localizedString("Sync Conflict", "Disk"), cause);
    }
}
