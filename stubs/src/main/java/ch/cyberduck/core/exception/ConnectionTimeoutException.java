/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.exception;

import ch.cyberduck.core.LocaleFactory;

public class ConnectionTimeoutException extends BackgroundException {

    public ConnectionTimeoutException() {
        super(null, null, null);
    }

    public ConnectionTimeoutException(final String detail) {
        super(null, detail, null);
    }

    public ConnectionTimeoutException(final Throwable cause) {
        super(null, null, cause);
    }

    public ConnectionTimeoutException(final String detail, final Throwable cause) {
        super(null, detail, cause);
    }

    public ConnectionTimeoutException(final String message, final String detail) {
        super(message, detail, null);
    }

    public ConnectionTimeoutException(final String message, final String detail, final Throwable cause) {
        super(message, detail, cause);
    }

    @Override
    protected String getDefaultMessage() {
        return LocaleFactory.localizedString("Connection failed", "Error");
    }
}
