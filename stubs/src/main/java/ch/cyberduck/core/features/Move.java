/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.features;

import ch.cyberduck.core.ConnectionCallback;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.transfer.TransferStatus;

import java.util.Optional;

/**
 * Rename or move a file or folder
 */
public interface Move {
    /**
     * @param status   Exists flag when the target is replaced and lock id
     * @param callback Told about a target deleted before the move
     * @return Target with its attributes
     */
    Path move(Path file, Path renamed, TransferStatus status, Delete.Callback callback, ConnectionCallback connectionCallback) throws BackgroundException;

    /**
     * @return True if a folder is moved with its contents in one operation
     */
    default boolean isRecursive(final Path source, final Path target) {
        return true;
    }

    default boolean isSupported(final Path source, final Optional<Path> target) {
        try {
            this.preflight(source, target);
            return true;
        }
        catch(BackgroundException e) {
            return false;
        }
    }

    default void preflight(final Path source, final Optional<Path> target) throws BackgroundException {
        //
    }
}
