/*
 * Conflict variant for directories. Its no-argument constructor implicitly uses the parent's
 * localized conflict message.
 */
package ch.iterate.mountainduck.sync.queue;

public class SyncOperationDirectoryConflictException extends SyncOperationConflictException {

    public SyncOperationDirectoryConflictException() {
    }

    public SyncOperationDirectoryConflictException(Throwable cause) {
        super(cause);
    }
}
