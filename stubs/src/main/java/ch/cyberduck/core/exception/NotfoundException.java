/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.exception;

import ch.cyberduck.core.LocaleFactory;

public class NotfoundException extends BackgroundException {

    public NotfoundException() {
        super(null, null, null);
    }

    public NotfoundException(final String detail) {
        super(null, detail, null);
    }

    public NotfoundException(final Throwable cause) {
        super(null, null, cause);
    }

    public NotfoundException(final String detail, final Throwable cause) {
        super(null, detail, cause);
    }

    public NotfoundException(final String message, final String detail) {
        super(message, detail, null);
    }

    public NotfoundException(final String message, final String detail, final Throwable cause) {
        super(message, detail, cause);
    }

    @Override
    protected String getDefaultMessage() {
        return LocaleFactory.localizedString("Not found", "Error");
    }
}
