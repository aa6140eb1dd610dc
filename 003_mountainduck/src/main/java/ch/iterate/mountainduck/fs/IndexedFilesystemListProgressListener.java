/*
 * Base listener that remembers how many entries of a growing listing it has already seen. Each
 * chunk callback therefore visits only the newly appended entries through the abstract visit
 * method. reset sets the counter back to zero for a new listing, and errors are ignored.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.exception.ListCanceledException;

public abstract class IndexedFilesystemListProgressListener implements FilesystemListProgressListener {

    private Integer index = 0;

    @Override
    public FilesystemListProgressListener reset() {
        this.index = 0;
        return this;
    }

    @Override
    public void chunk(final Path folder, final AttributedList<Path> list) throws ConnectionCanceledException {
        // Only visit entries added since the previous chunk
        for(int i = index; i < list.size(); i++) {
            this.visit(list, i, list.get(i));
        }
        // Example: chunks of size 3 and then 7 visit indices 0–2 and then 3–6. If visit throws,
        // this line is skipped and the counter keeps its old value.
        this.index = list.size();
    }

    public abstract void visit(AttributedList<Path> list, int index, Path file) throws ListCanceledException;

    @Override
    public void error(BackgroundException e) {

    }
}
