/*
 * Receives operations the queue discards, possibly several per call.
 */
package ch.iterate.mountainduck.sync.queue;

public interface QueueDiscardCallback {
    void operationDiscarded(SerializableOperation... operation);
}
