/*
 * Converts a failed operation and its BackgroundException to a stored form T, and back into a
 * SerializableOperationException.
 */
package ch.iterate.mountainduck.sync.metadata;

import ch.cyberduck.core.exception.BackgroundException;
import ch.iterate.mountainduck.sync.queue.SerializableOperation;
import ch.iterate.mountainduck.sync.queue.SerializableOperationException;

public interface ExceptionSerializer<T> {
    T serialize(SerializableOperation operation, BackgroundException failure);

    SerializableOperationException deserialize(T failure);
}
