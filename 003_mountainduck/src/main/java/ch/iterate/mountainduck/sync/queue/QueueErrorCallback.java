/*
 * Receives a failed operation together with the exception it raised.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.exception.BackgroundException;

public interface QueueErrorCallback {
    void operationFailed(SerializableOperation operation, BackgroundException failure);
}
