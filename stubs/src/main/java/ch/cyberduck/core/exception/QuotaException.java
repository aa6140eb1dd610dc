/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.exception;

import ch.cyberduck.core.LocaleFactory;

public class QuotaException extends BackgroundException {

    public QuotaException() {
        super(null, null, null);
    }

    public QuotaException(final String detail) {
        super(null, detail, null);
    }

    public QuotaException(final Throwable cause) {
        super(null, null, cause);
    }

    public QuotaException(final String detail, final Throwable cause) {
        super(null, detail, cause);
    }

    public QuotaException(final String message, final String detail) {
        super(message, detail, null);
    }

    public QuotaException(final String message, final String detail, final Throwable cause) {
        super(message, detail, cause);
    }

    @Override
    protected String getDefaultMessage() {
        return LocaleFactory.localizedString("Insufficient disk space", "Error");
    }
}
