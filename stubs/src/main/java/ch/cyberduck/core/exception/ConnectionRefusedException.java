/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.exception;

import ch.cyberduck.core.LocaleFactory;

public class ConnectionRefusedException extends BackgroundException {

    public ConnectionRefusedException() {
        super(null, null, null);
    }

    public ConnectionRefusedException(final String detail) {
        super(null, detail, null);
    }

    public ConnectionRefusedException(final Throwable cause) {
        super(null, null, cause);
    }

    public ConnectionRefusedException(final String detail, final Throwable cause) {
        super(null, detail, cause);
    }

    public ConnectionRefusedException(final String message, final String detail, final Throwable cause) {
        super(message, detail, cause);
    }

    @Override
    protected String getDefaultMessage() {
        return LocaleFactory.localizedString("Connection failed", "Error");
    }
}
