/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.exception;

import ch.cyberduck.core.LocaleFactory;

public class TransferCanceledException extends ConnectionCanceledException {

    public TransferCanceledException() {
        super(null, null, null);
    }

    public TransferCanceledException(final String detail) {
        super(null, detail, null);
    }

    public TransferCanceledException(final Throwable cause) {
        super(null, null, cause);
    }

    public TransferCanceledException(final String detail, final Throwable cause) {
        super(null, detail, cause);
    }

    public TransferCanceledException(final String message, final String detail) {
        super(message, detail, null);
    }

    public TransferCanceledException(final String message, final String detail, final Throwable cause) {
        super(message, detail, cause);
    }

    @Override
    protected String getDefaultMessage() {
        return LocaleFactory.localizedString("Transfer canceled", "Error");
    }
}
