/*
 * Fans every queue callback out to a fixed array of callbacks, invoking them in the order given to
 * the constructor. Each notification goes to each callback in turn with no exception handling, so
 * an unchecked exception from one callback skips all later ones.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.transfer.TransferProgress;

public final class ChainedQueueCallbacks implements QueueCallbacks {
    private final QueueCallbacks[] callbacks;

    public ChainedQueueCallbacks(QueueCallbacks... callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public boolean isStopped() {
        // Stopped as soon as any callback reports stopped, and later callbacks are not asked. An
        // empty chain is never stopped.
        for(QueueCallbacks callback : callbacks) {
            if(callback.isStopped()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void operationQueued(final SerializableOperation operation) {
        for(QueueCallbacks callback : callbacks) {
            callback.operationQueued(operation);
        }
    }

    @Override
    public void operationAcquired(final SerializableOperation operation) {
        for(QueueCallbacks callback : callbacks) {
            callback.operationAcquired(operation);
        }
    }

    @Override
    public void operationCoalesced(final SerializableOperation operation) {
        for(QueueCallbacks callback : callbacks) {
            callback.operationCoalesced(operation);
        }
    }

    @Override
    public void operationCompleted(final SerializableOperation operation) {
        for(QueueCallbacks callback : callbacks) {
            callback.operationCompleted(operation);
        }
    }

    @Override
    public void operationDiscarded(final SerializableOperation... operation) {
        for(QueueCallbacks callback : callbacks) {
            callback.operationDiscarded(operation);
        }
    }

    @Override
    public void operationFailed(final SerializableOperation operation, final BackgroundException failure) {
        for(QueueCallbacks callback : callbacks) {
            callback.operationFailed(operation, failure);
        }
    }

    @Override
    public void operationProgressed(final TransferProgress progress) {
        for(QueueCallbacks callback : callbacks) {
            callback.operationProgressed(progress);
        }
    }

    @Override
    public void operationSkipped(final SerializableOperation operation) {
        for(QueueCallbacks callback : callbacks) {
            callback.operationSkipped(operation);
        }
    }

    @Override
    public void validate() throws ConnectionCanceledException {
        // The first ConnectionCanceledException ends the loop and reaches the caller, and later
        // callbacks are not validated.
        for(QueueCallbacks callback : callbacks) {
            callback.validate();
        }
    }
}
