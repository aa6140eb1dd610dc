/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.features;

import ch.cyberduck.core.ConnectionCallback;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.transfer.TransferStatus;

import java.io.InputStream;

/**
 * Download file contents
 */
public interface Read {
    /**
     * @param status Offset when append is set and length to read or -1 for all
     */
    InputStream read(Path file, TransferStatus status, ConnectionCallback callback) throws BackgroundException;

    /**
     * @return True if reading can start at an offset
     */
    default boolean offset(final Path file) throws BackgroundException {
        return false;
    }

    /**
     * Fails when the file cannot be read
     */
    default void preflight(final Path file) throws BackgroundException {
        //
    }
}
