/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.exception.LoginCanceledException;

/**
 * Asks the user for a password
 */
public interface PasswordCallback {

    /**
     * @return Credentials with the password entered
     * @throws LoginCanceledException When the user cancels
     */
    Credentials prompt(Host bookmark, String title, String reason, LoginOptions options) throws LoginCanceledException;

    /**
     * Close a prompt still open, filling in the input
     */
    default void close(final String input) {
        //
    }
}
