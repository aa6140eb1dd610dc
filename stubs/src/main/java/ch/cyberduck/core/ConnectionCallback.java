/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.exception.ConnectionCanceledException;

/**
 * Asks the user during a file operation on a connection
 */
public interface ConnectionCallback extends PasswordCallback {

    /**
     * Warn about an insecure connection
     *
     * @param preference Setting to suppress the warning in the future or null
     * @throws ConnectionCanceledException When the user does not want to continue
     */
    default void warn(final Host bookmark, final String title, final String message,
                      final String defaultButton, final String cancelButton, final String preference) throws ConnectionCanceledException {
        //
    }
}
