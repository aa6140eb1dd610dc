/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.exception;

import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;

/**
 * Listing interrupted, carrying the part of the listing read so far.
 */
public class ListCanceledException extends ConnectionCanceledException {

    private final AttributedList<Path> chunk;

    public ListCanceledException(final AttributedList<Path> chunk) {
        super(null, null, (Throwable) null);
        this.chunk = chunk;
    }

    public AttributedList<Path> getChunk() {
        return chunk;
    }

    @Override
    protected String getDefaultMessage() {
        return LocaleFactory.localizedString("Listing directory failed", "Error");
    }
}
