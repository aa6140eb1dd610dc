/*
 * Lets running work ask whether the queue has been stopped.
 */
package ch.iterate.mountainduck.sync.queue;

public interface QueueAbortCallback {
    boolean isStopped();
}
