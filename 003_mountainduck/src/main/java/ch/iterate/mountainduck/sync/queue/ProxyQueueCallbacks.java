/*
 * Base decorator for QueueCallbacks that hands every call, isStopped and validate included, to the
 * wrapped instance unchanged. Subclasses override only the events they need and inherit forwarding
 * for the rest; NotificationQueueErrorCallback does this with operationFailed. Results and
 * exceptions from the wrapped instance, such as ConnectionCanceledException from validate, reach
 * the caller as they are.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.transfer.TransferProgress;

public class ProxyQueueCallbacks implements QueueCallbacks {

    /**
     * Receives every call that a subclass does not override. It must not be null, because each
     * forwarded call dereferences it.
     */
    private final QueueCallbacks proxy;

    public ProxyQueueCallbacks(final QueueCallbacks proxy) {
        this.proxy = proxy;
    }

    @Override
    public boolean isStopped() {
        return proxy.isStopped();
    }

    @Override
    public void operationQueued(SerializableOperation operation) {
        proxy.operationQueued(operation);
    }

    @Override
    public void operationAcquired(SerializableOperation operation) {
        proxy.operationAcquired(operation);
    }

    @Override
    public void operationCoalesced(SerializableOperation operation) {
        proxy.operationCoalesced(operation);
    }

    @Override
    public void operationCompleted(SerializableOperation operation) {
        proxy.operationCompleted(operation);
    }

    /**
     * The varargs array is passed on as it is, so the wrapped callback sees the same operations in
     * the same order.
     */
    @Override
    public void operationDiscarded(SerializableOperation... operation) {
        proxy.operationDiscarded(operation);
    }

    @Override
    public void operationFailed(SerializableOperation operation, BackgroundException failure) {
        proxy.operationFailed(operation, failure);
    }

    @Override
    public void operationSkipped(SerializableOperation operation) {
        proxy.operationSkipped(operation);
    }

    @Override
    public void operationProgressed(TransferProgress transfer) {
        proxy.operationProgressed(transfer);
    }

    @Override
    public void validate() throws ConnectionCanceledException {
        proxy.validate();
    }
}
