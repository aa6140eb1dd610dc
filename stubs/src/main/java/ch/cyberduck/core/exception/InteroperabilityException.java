/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.exception;

import ch.cyberduck.core.LocaleFactory;

public class InteroperabilityException extends BackgroundException {

    public InteroperabilityException() {
        super(null, null, null);
    }

    public InteroperabilityException(final String detail) {
        super(null, detail, null);
    }

    public InteroperabilityException(final Throwable cause) {
        super(null, null, cause);
    }

    public InteroperabilityException(final String detail, final Throwable cause) {
        super(null, detail, cause);
    }

    public InteroperabilityException(final String message, final String detail) {
        super(message, detail, null);
    }

    public InteroperabilityException(final String message, final String detail, final Throwable cause) {
        super(message, detail, cause);
    }

    @Override
    protected String getDefaultMessage() {
        return LocaleFactory.localizedString("Interoperability failure", "Error");
    }
}
