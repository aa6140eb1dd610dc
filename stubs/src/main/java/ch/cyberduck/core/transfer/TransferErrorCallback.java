/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.transfer;

import ch.cyberduck.core.exception.BackgroundException;

/**
 * Decides whether to go on after the transfer of a file failed
 */
public interface TransferErrorCallback {
    /**
     * @param pending Number of files not yet transferred
     * @return True to continue with the other files, false to stop
     * @throws BackgroundException to stop with this failure
     */
    boolean prompt(TransferItem item, TransferStatus status, BackgroundException failure, int pending) throws BackgroundException;
}
