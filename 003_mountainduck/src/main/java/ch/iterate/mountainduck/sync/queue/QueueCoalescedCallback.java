/*
 * Receives each operation that the queue reports as coalesced.
 */
package ch.iterate.mountainduck.sync.queue;

public interface QueueCoalescedCallback {
    void operationCoalesced(SerializableOperation operation);
}
