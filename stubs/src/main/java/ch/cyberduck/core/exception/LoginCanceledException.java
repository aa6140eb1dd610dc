/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.exception;

import ch.cyberduck.core.LocaleFactory;

public class LoginCanceledException extends ConnectionCanceledException {

    public LoginCanceledException() {
        super(null, null, null);
    }

    public LoginCanceledException(final String detail) {
        super(null, detail, null);
    }

    public LoginCanceledException(final Throwable cause) {
        super(null, null, cause);
    }

    public LoginCanceledException(final String detail, final Throwable cause) {
        super(null, detail, cause);
    }

    public LoginCanceledException(final String message, final String detail) {
        super(message, detail, null);
    }

    public LoginCanceledException(final String message, final String detail, final Throwable cause) {
        super(message, detail, cause);
    }

    @Override
    protected String getDefaultMessage() {
        return LocaleFactory.localizedString("Login canceled", "Error");
    }
}
