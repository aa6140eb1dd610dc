/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.exception;

import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;

/**
 * Listing interrupted
 */
public class ListCanceledException extends ConnectionCanceledException {

    /**
     * @param chunk Part of the listing read so far
     */
    public ListCanceledException(final AttributedList<Path> chunk) {
        // The chunk is dropped here; the library keeps it.
        super(null, null, (Throwable) null);
    }

    @Override
    protected String getDefaultMessage() {
        return LocaleFactory.localizedString("Listing directory failed", "Error");
    }
}
