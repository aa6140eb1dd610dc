/*
 * Exception raised for unsupported operations, built from either a cause or detail text.
 */
package ch.iterate.mountainduck.exception;

import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.exception.BackgroundException;

public class UnsupportedException extends BackgroundException {

    public UnsupportedException(Throwable cause) {
        super(cause);
    }

    public UnsupportedException(final String detail) {
        // Title comes from the localized "Unsupported" string in the "Error" table, and no cause
        // is attached.
        super(LocaleFactory.localizedString("Unsupported", "Error"), detail, null);
    }
}
