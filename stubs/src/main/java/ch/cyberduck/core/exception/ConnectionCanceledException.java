/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.exception;

import ch.cyberduck.core.LocaleFactory;

public class ConnectionCanceledException extends BackgroundException {

    public ConnectionCanceledException() {
        super(null, null, null);
    }

    public ConnectionCanceledException(final String detail) {
        super(null, detail, null);
    }

    public ConnectionCanceledException(final Throwable cause) {
        super(null, null, cause);
    }

    public ConnectionCanceledException(final String detail, final Throwable cause) {
        super(null, detail, cause);
    }

    public ConnectionCanceledException(final String message, final String detail) {
        super(message, detail, null);
    }

    public ConnectionCanceledException(final String message, final String detail, final Throwable cause) {
        super(message, detail, cause);
    }

    @Override
    protected String getDefaultMessage() {
        return LocaleFactory.localizedString("Connection canceled", "Error");
    }
}
