/*
 * Transfer error callback for one queued operation, which sorts each failure using the default
 * failure diagnostics. Network, quota, login and cancel failures are rethrown, which aborts the
 * transfer and its pending items. Skip and every other failure type are reported to the queue
 * error callback as a serializable operation for the failed item, and the transfer goes on.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.threading.DefaultFailureDiagnostics;
import ch.cyberduck.core.threading.FailureDiagnostics;
import ch.cyberduck.core.transfer.TransferErrorCallback;
import ch.cyberduck.core.transfer.TransferItem;
import ch.cyberduck.core.transfer.TransferStatus;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Report transfer failures to the queue error callback and abort on fatal failures
 */
public class SyncQueueTransferErrorCallback implements TransferErrorCallback {
    private static final Logger log = LogManager.getLogger(SyncQueueTransferErrorCallback.class.getName());

    private final Operation operation;
    private final QueueErrorCallback error;
    /**
     * Created per instance. determine maps a failure to one of the types handled in the switch
     * below.
     */
    private final FailureDiagnostics<BackgroundException> diagnostics = new DefaultFailureDiagnostics();

    public SyncQueueTransferErrorCallback(final Operation operation, final QueueErrorCallback error) {
        this.operation = operation;
        this.error = error;
    }

    @Override
    public boolean prompt(final TransferItem item, final TransferStatus status, final BackgroundException failure, final int pending) throws BackgroundException {
        log.warn("Transfer failure {} for {} with status {}", failure, item, status);
        // The first four cases fall through to a single throw, so each of them aborts the same
        // way.
        switch(diagnostics.determine(failure)) {
            case network:
                // Possibly interrupted connection to server
            case quota:
                // Quota issue.
            case login:
                // Connect failure
            case cancel:
                // User cancel
                log.warn("Interrupt operation {} for {}", operation, item);
                // Abort all pending operations
                throw failure;
            case skip:
                // Skipped file. Continue
                log.warn("Skip operation {} for {} item", operation, item);
                // The reported operation pairs the parent operation with the item's local and
                // remote paths and the length from the status, so queue listeners can tell which
                // file failed. Returning true lets the transfer continue.
                error.operationFailed(new SerializableOperation(operation, item.local, item.remote).withLength(status.getLength()), failure);
                return true;
            default:
                // Other transfer failure.
                // Log and continue
                error.operationFailed(new SerializableOperation(operation, item.local, item.remote).withLength(status.getLength()), failure);
                // Unlike the skip path, this one reports first and then logs how many items are
                // still pending.
                log.debug("Continue transfer with {} files pending after error for {}", pending, item);
                return true;
        }
    }
}
