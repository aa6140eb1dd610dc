/*
 * Maps each Path to itself as its id and keeps no state, so lookups, creation and reverse lookups
 * all return the argument unchanged.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.NotfoundException;

/*
 * Return Path instance as id
 */
public class PathFileidMapper implements FileidMapper<Path> {

    @Override
    public boolean contains(final Path file) {
        // Nothing is stored, so every path counts as already mapped.
        return true;
    }

    @Override
    public Path updateOrCreate(final Path file) {
        return file;
    }

    @Override
    public Path getOrCreate(final Path file) {
        return file;
    }

    @Override
    public Path get(final Path file) throws NotfoundException {
        return file;
    }

    @Override
    public Path reverse(final Path file) throws NotfoundException {
        return file;
    }

    @Override
    public Path swap(final Path file, final Path destination) throws NotfoundException {
        // A move needs no bookkeeping here; the destination simply becomes the new id.
        return destination;
    }

    @Override
    public void clear() {
    }

    @Override
    public Path remove(final Path id) {
        return id;
    }

    @Override
    public int size() {
        // No entries are held, so the count stays zero even after updateOrCreate.
        return 0;
    }

    @Override
    public String generateIdentifier(final Path file) {
        return file.getAbsolute();
    }
}
