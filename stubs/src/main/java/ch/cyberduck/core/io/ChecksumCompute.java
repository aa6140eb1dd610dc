/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.io;

import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.transfer.TransferStatus;

import java.io.InputStream;

/**
 * Computes the checksum of a stream
 */
public interface ChecksumCompute {
    /**
     * Reads the stream to its end and closes it
     *
     * @param status Offset and length of the range to hash when set
     */
    Checksum compute(InputStream in, TransferStatus status) throws BackgroundException;
}
