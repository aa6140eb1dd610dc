/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.features;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.transfer.TransferStatus;

import java.util.Optional;

/**
 * Create folder
 */
public interface Directory<Reply> {
    /**
     * @param status Region for a new container
     * @return Folder created with its attributes
     */
    Path mkdir(Path folder, TransferStatus status) throws BackgroundException;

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
