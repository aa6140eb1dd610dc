/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.exception.LoginCanceledException;

/**
 * Cannot ask the user: prompts are canceled, warnings accepted
 */
public class DisabledConnectionCallback implements ConnectionCallback {

    @Override
    public Credentials prompt(final Host bookmark, final String title, final String reason, final LoginOptions options) throws LoginCanceledException {
        throw new LoginCanceledException();
    }
}
