/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.features;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.transfer.TransferStatus;

import java.util.Optional;

/**
 * Create empty file
 */
public interface Touch<Reply> {
    /**
     * @return File created with its attributes
     */
    Path touch(Path file, TransferStatus status) throws BackgroundException;

    /**
     * @param workdir  Parent folder
     * @param filename Name of the new file if known
     */
    default boolean isSupported(final Path workdir, final Optional<String> filename) {
        try {
            this.preflight(workdir, filename);
            return true;
        }
        catch(BackgroundException e) {
            return false;
        }
    }

    default void preflight(final Path workdir, final Optional<String> filename) throws BackgroundException {
        //
    }
}
