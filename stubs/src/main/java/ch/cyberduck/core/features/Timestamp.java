/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.features;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.transfer.TransferStatus;

/**
 * Set modification and creation date
 */
public interface Timestamp {
    /**
     * @param status Modification and creation date in milliseconds, null to keep
     */
    void setTimestamp(Path file, TransferStatus status) throws BackgroundException;

    /**
     * @param millis Timestamp in milliseconds
     * @return Timestamp cut to whole seconds, in milliseconds
     */
    static long toSeconds(final long millis) {
        return millis / 1000L * 1000L;
    }
}
