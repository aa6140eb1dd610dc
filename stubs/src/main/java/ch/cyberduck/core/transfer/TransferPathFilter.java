/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.transfer;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.ProgressListener;
import ch.cyberduck.core.exception.BackgroundException;

/**
 * Steps of the transfer of one file
 */
public interface TransferPathFilter {
    /**
     * @param parent Status of the parent folder
     * @return True to transfer the file
     */
    boolean accept(Path file, Local local, TransferStatus parent, ProgressListener progress) throws BackgroundException;

    /**
     * @return Status with existence, length and attributes to set
     */
    TransferStatus prepare(Path file, Local local, TransferStatus parent, ProgressListener progress) throws BackgroundException;

    /**
     * Called right before the transfer of the file
     */
    void apply(Path file, Local local, TransferStatus status, ProgressListener progress) throws BackgroundException;

    /**
     * Called after the transfer of the file, also when it failed
     */
    void complete(Path file, Local local, TransferStatus status, ProgressListener progress) throws BackgroundException;
}
