package ch.iterate.mountainduck.sync.queue;

/**
 * Notified when an operation is not run.
 */
public interface QueueSkipCallback {
    /**
     * Operation skipped
     *
     * @param operation Operation
     */
    void operationSkipped(SerializableOperation operation);
}
