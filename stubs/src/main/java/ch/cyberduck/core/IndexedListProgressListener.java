/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;

/**
 * Visits each entry of a listing once, although every chunk carries the whole list read so far.
 */
public abstract class IndexedListProgressListener implements ListProgressListener {

    /**
     * Number of entries already visited
     */
    private int index = 0;

    @Override
    public void chunk(final Path directory, final AttributedList<Path> list) throws ConnectionCanceledException {
        for(int i = index; i < list.size(); i++) {
            this.visit(list, i, list.get(i));
        }
        index = list.size();
    }

    /**
     * @param list  Listing
     * @param index Index of the file in the listing
     * @param file  New entry
     */
    public abstract void visit(AttributedList<Path> list, int index, Path file) throws ConnectionCanceledException;

    @Override
    public IndexedListProgressListener reset() throws BackgroundException {
        index = 0;
        return this;
    }
}
