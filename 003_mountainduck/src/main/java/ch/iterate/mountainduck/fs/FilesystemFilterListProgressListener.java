/*
 * Filters directory listing entries. Each visited entry that the filter rejects is logged as a
 * warning and removed from the list in place. All other listener calls reach the wrapped proxy
 * through the superclass. When no filter is given, a new FilesystemListFilter with its
 * preference-based patterns is used.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.Filter;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.ConnectionCanceledException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Visitor removing files from list not accepted by filter
 */
public class FilesystemFilterListProgressListener extends FilesystemIndexedListProgressListener {
    private static final Logger log = LogManager.getLogger(FilesystemFilterListProgressListener.class.getName());

    private final Filter<Path> filter;

    public FilesystemFilterListProgressListener(final FilesystemListProgressListener proxy) {
        this(proxy, new FilesystemListFilter());
    }

    public FilesystemFilterListProgressListener(final FilesystemListProgressListener proxy, final Filter<Path> filter) {
        super(proxy);
        this.filter = filter;
    }

    public void visit(final AttributedList<Path> list, final int index, final Path f) throws ConnectionCanceledException {
        // Accepted entries are left untouched, and only the entry at the given index is removed.
        if(!filter.accept(f)) {
            log.warn("Skip file {}", f);
            list.remove(index);
        }
    }
}
