/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.features;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.transfer.TransferStatus;

/**
 * Upload of a file
 */
public interface Upload<Reply> {
    /**
     * @return Whether the upload can continue with the bytes already on the server
     */
    Write.Append append(Path file, TransferStatus status) throws BackgroundException;
}
