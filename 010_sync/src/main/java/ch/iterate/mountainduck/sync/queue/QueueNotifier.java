/*
 * Contract for blocking until a queue changes and for waking waiters.
 */
package ch.iterate.mountainduck.sync.queue;

public interface QueueNotifier {
    boolean await();

    void awake();
}
