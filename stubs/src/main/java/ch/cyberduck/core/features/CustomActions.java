/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.features;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;

import java.util.Set;

/**
 * Actions a protocol offers on files
 */
public interface CustomActions {
    /**
     * @return Actions available for the file
     */
    Set<Action> list(Path file);

    void run(Action action, Path file) throws BackgroundException;

    interface Action {
        /**
         * @return Identifier of the action
         */
        String name();

        /**
         * @return Title shown to the user
         */
        String getTitle();
    }
}
