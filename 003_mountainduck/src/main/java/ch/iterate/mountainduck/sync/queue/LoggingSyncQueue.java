/*
 * Writes every operation submitted to the wrapped queue to the audit queue logger at info level,
 * then submits it and returns the wrapped queue's result unchanged.
 */
package ch.iterate.mountainduck.sync.queue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Log of serialized operations in queue
 */
public class LoggingSyncQueue extends ProxySyncQueue {
    private static final Logger audit = LogManager.getLogger("audit.queue");

    public LoggingSyncQueue(final SyncQueue proxy) {
        super(proxy);
    }

    @Override
    public boolean submit(final SerializableOperation operation) {
        // Logged before submitting, so an entry appears even when the submission is refused or
        // throws.
        audit.info("submit {}", operation);
        return super.submit(operation);
    }
}
