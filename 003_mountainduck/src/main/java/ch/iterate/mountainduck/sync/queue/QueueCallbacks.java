/*
 * Gathers all queue callbacks into one interface: the stop check, stream cancelation, and the
 * queued, acquired, coalesced, completed, discarded, skipped, failed and progress events. DISABLED
 * is the do-nothing instance. It ignores every event and never reports being stopped.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.io.StreamCancelation;
import ch.cyberduck.core.transfer.TransferProgress;

public interface QueueCallbacks extends QueueAbortCallback, QueueErrorCallback, QueueDiscardCallback, QueueCoalescedCallback,
        QueueSkipCallback, QueueAcquireCallback, QueueCompletedCallback, QueueProgressCallback, StreamCancelation {

    /**
     * Used by SyncQueue.submit(operation) when no callbacks are given, and as the wrapped target
     * in NotificationQueueErrorCallback.
     */
    QueueCallbacks DISABLED = new QueueCallbacks() {
        // validate defers to StreamCancelation's noop instance, so whether it can throw depends
        // only on that instance.
        @Override
        public void validate() throws ConnectionCanceledException {
            // Always running
            noop.validate();
        }

        @Override
        public boolean isStopped() {
            return false;
        }

        @Override
        public void operationQueued(SerializableOperation operation) {

        }

        @Override
        public void operationAcquired(SerializableOperation operation) {

        }

        @Override
        public void operationCoalesced(SerializableOperation operation) {

        }

        @Override
        public void operationCompleted(SerializableOperation operation) {

        }

        @Override
        public void operationDiscarded(SerializableOperation... operations) {

        }

        @Override
        public void operationProgressed(TransferProgress transfer) {

        }

        @Override
        public void operationFailed(SerializableOperation failed, BackgroundException failure) {

        }

        @Override
        public void operationSkipped(SerializableOperation skipped) {

        }
    };
}
