/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.exception;

import ch.cyberduck.core.LocaleFactory;

public class LocalNotfoundException extends NotfoundException {

    public LocalNotfoundException() {
        super(null, null, null);
    }

    public LocalNotfoundException(final String detail) {
        super(null, detail, null);
    }

    public LocalNotfoundException(final Throwable cause) {
        super(null, null, cause);
    }

    public LocalNotfoundException(final String detail, final Throwable cause) {
        super(null, detail, cause);
    }

    public LocalNotfoundException(final String message, final String detail) {
        super(message, detail, null);
    }

    public LocalNotfoundException(final String message, final String detail, final Throwable cause) {
        super(message, detail, cause);
    }

    @Override
    protected String getDefaultMessage() {
        return LocaleFactory.localizedString("Not found", "Error");
    }
}
