package ch.iterate.mountainduck.sync.queue;

/**
 * Notified when an operation enters the queue and when it is picked up.
 */
public interface QueueAcquireCallback {
    /**
     * Operation added to the queue
     *
     * @param operation Operation
     */
    void operationQueued(SerializableOperation operation);

    /**
     * Operation acquired for processing
     *
     * @param operation Operation
     */
    void operationAcquired(SerializableOperation operation);

}
