/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.exception;

import ch.cyberduck.core.LocaleFactory;

public class HostParserException extends BackgroundException {

    public HostParserException() {
        super(null, null, null);
    }

    public HostParserException(final String detail) {
        super(null, detail, null);
    }

    public HostParserException(final Throwable cause) {
        super(null, null, cause);
    }

    public HostParserException(final String detail, final Throwable cause) {
        super(null, detail, cause);
    }

    public HostParserException(final String message, final String detail) {
        super(message, detail, null);
    }

    public HostParserException(final String message, final String detail, final Throwable cause) {
        super(message, detail, cause);
    }

    @Override
    protected String getDefaultMessage() {
        return LocaleFactory.localizedString("Failure parsing URL", "Error");
    }
}
