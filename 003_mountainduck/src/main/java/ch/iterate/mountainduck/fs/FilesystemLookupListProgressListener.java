/*
 * Watches a directory listing for one absolute path and aborts the listing as soon as an entry
 * with that path appears. It aborts by throwing ListCanceledException, which carries the list
 * built so far. Status messages go to the wrapped listener, and finish does nothing.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.ProgressListener;
import ch.cyberduck.core.exception.ListCanceledException;

import org.apache.commons.lang3.StringUtils;

public class FilesystemLookupListProgressListener extends IndexedFilesystemListProgressListener {

    private final ProgressListener listener;

    private String path;

    public FilesystemLookupListProgressListener(String path, ProgressListener listener) {
        this.path = path;
        this.listener = listener;
    }

    @Override
    public void visit(AttributedList<Path> list, int index, Path file) throws ListCanceledException {
        // Stop listing as soon as the looked up file is found
        if(StringUtils.equals(path, file.getAbsolute())) {
            throw new ListCanceledException(list);
        }
    }

    @Override
    public void finish(final AttributedList<Path> list) {
        ;
    }

     @Override
    public void message(final String status) {
        listener.message(status);
    }
}
