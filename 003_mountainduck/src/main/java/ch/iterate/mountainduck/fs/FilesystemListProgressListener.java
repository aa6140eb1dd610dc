/*
 * Extends list progress listening with iteration over listed paths (hasNext, next, await) and
 * lookup of a file name within a directory. The two-argument search passes a NullComparator to the
 * three-argument form, which implementers supply.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.ListProgressListener;
import ch.cyberduck.core.NullComparator;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;

import java.util.Comparator;

public interface FilesystemListProgressListener extends ListProgressListener {

    boolean hasNext();

    Path next() throws BackgroundException;

    void await() throws BackgroundException;

    default Path search(final Path directory, final String filename) throws BackgroundException {
        return this.search(directory, filename, new NullComparator());
    }

    Path search(final Path directory, final String filename, final Comparator<String> comparator) throws BackgroundException;
}
