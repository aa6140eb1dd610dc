/*
 * Conflict variant for files that takes its localized conflict message from the parent
 * constructors.
 */
package ch.iterate.mountainduck.sync.queue;

public class SyncOperationFileConflictException extends SyncOperationConflictException {

    public SyncOperationFileConflictException() {
    }

    public SyncOperationFileConflictException(Throwable cause) {
        super(cause);
    }
}
