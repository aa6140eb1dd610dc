/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.exception.LoginCanceledException;

/**
 * Cannot ask the user: every prompt is canceled
 */
public class DisabledPasswordCallback implements PasswordCallback {

    @Override
    public Credentials prompt(final Host bookmark, final String title, final String reason, final LoginOptions options) throws LoginCanceledException {
        throw new LoginCanceledException();
    }
}
