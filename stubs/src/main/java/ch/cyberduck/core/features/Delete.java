/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.features;

import ch.cyberduck.core.PasswordCallback;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.transfer.TransferStatus;

import java.util.Map;

/**
 * Delete files and folders
 */
public interface Delete {
    /**
     * @param files    Files in the order to delete, children before their folder
     * @param callback Told about each file deleted
     */
    void delete(Map<Path, TransferStatus> files, PasswordCallback prompt, Callback callback) throws BackgroundException;

    default boolean isSupported(final Path file) {
        try {
            this.preflight(file);
            return true;
        }
        catch(BackgroundException e) {
            return false;
        }
    }

    /**
     * @return True if a folder is deleted with its contents in one operation
     */
    default boolean isRecursive() {
        return false;
    }

    default void preflight(final Path file) throws BackgroundException {
        //
    }

    interface Callback {
        void delete(Path file);
    }

    class DisabledCallback implements Callback {
        @Override
        public void delete(final Path file) {
            //
        }
    }
}
