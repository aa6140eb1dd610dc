/*
 * Queue callback that logs each failed operation and passes the failure on to a filesystem error
 * listener. It wraps QueueCallbacks.DISABLED as its proxied delegate, so only operationFailed is
 * given its own behaviour here.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.exception.BackgroundException;
import ch.iterate.mountainduck.fs.FilesystemOperationsErrorCallback;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Notify listener of failed operations
 */
public class PauseSyncQueueErrorCallback extends ProxyQueueCallbacks {
    private static final Logger log = LogManager.getLogger(PauseSyncQueueErrorCallback.class.getName());

    private final FilesystemOperationsErrorCallback listener;

    public PauseSyncQueueErrorCallback(final FilesystemOperationsErrorCallback listener) {
        super(QueueCallbacks.DISABLED);
        this.listener = listener;
    }

    @Override
    public void operationFailed(final SerializableOperation operation, final BackgroundException failure) {
        log.warn("Notify {} for failure {} from operation {}", listener, failure.toString(), operation);
        // The listener gets only the failure. The operation that failed shows up only in the log
        // line above.
        listener.failure(failure);
    }
}
