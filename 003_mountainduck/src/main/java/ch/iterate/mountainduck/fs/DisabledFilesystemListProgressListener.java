/*
 * List progress listener that drops every chunk and never yields a path. hasNext is false, next
 * and search return null, and await returns immediately. Progress and message callbacks fall
 * through to DisabledProgressListener.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.DisabledProgressListener;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;

import java.util.Comparator;

public class DisabledFilesystemListProgressListener extends DisabledProgressListener implements FilesystemListProgressListener {
    @Override
    public void chunk(final Path path, final AttributedList<Path> list) throws ConnectionCanceledException {
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public Path next() throws BackgroundException {
        // Returns null rather than throwing, even though hasNext reports no element.
        return null;
    }

    @Override
    public void await() throws BackgroundException {
    }

    @Override
    public Path search(final Path directory, final String filename,
                       final Comparator<String> comparator) throws BackgroundException {
        // Returns null for any directory, filename and comparator, meaning no match is found.
        return null;
    }
}
