/*
 * Exception for cancelling a sync that also carries the skipped serializable operation, so a
 * handler can find out which queued operation was dropped and why.
 */
package ch.iterate.mountainduck.sync.queue;

public class OperationSkipException extends SyncOperationCanceledException {
    private final SerializableOperation operation;

    public OperationSkipException(final SerializableOperation operation, final String detail) {
        super(detail);
        this.operation = operation;
    }

    public SerializableOperation getOperation() {
        return operation;
    }
}
