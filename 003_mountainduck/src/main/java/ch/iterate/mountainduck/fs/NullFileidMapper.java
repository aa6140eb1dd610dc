/*
 * Provides a FileidMapper that stores nothing: contains is false, size is zero, and every lookup,
 * creation, swap and removal returns null.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.NotfoundException;

public class NullFileidMapper<Id> implements FileidMapper<Id> {

    @Override
    public boolean contains(final Path file) {
        return false;
    }

    @Override
    public Id updateOrCreate(final Path file) {
        return null;
    }

    @Override
    public Id getOrCreate(final Path path) {
        return null;
    }

    @Override
    public Id get(final Path file) throws NotfoundException {
        // Returns null for any path rather than throwing NotfoundException.
        return null;
    }

    @Override
    public Path reverse(final Id fileId) throws NotfoundException {
        // Returns null for any id instead of throwing NotfoundException.
        return null;
    }

    @Override
    public Id swap(final Path source, final Path destination) {
        return null;
    }

    @Override
    public void clear() {
    }

    @Override
    public Id remove(final Path file) {
        return null;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public String generateIdentifier(final Path file) {
        return null;
    }
}
