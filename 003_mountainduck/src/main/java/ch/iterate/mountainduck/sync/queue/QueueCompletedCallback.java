package ch.iterate.mountainduck.sync.queue;

/**
 * Notified when an operation has finished.
 */
public interface QueueCompletedCallback {
    /**
     * Completely processed operation
     *
     * @param operation Operation
     */
    void operationCompleted(SerializableOperation operation);

}
