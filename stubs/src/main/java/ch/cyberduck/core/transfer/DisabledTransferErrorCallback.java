/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.transfer;

import ch.cyberduck.core.exception.BackgroundException;

/**
 * Stops the transfer at the first failure
 */
public class DisabledTransferErrorCallback implements TransferErrorCallback {
    @Override
    public boolean prompt(final TransferItem item, final TransferStatus status, final BackgroundException failure, final int pending) {
        return false;
    }
}
