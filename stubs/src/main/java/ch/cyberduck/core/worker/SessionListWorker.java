/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.worker;

import ch.cyberduck.core.Cache;
import ch.cyberduck.core.ListProgressListener;
import ch.cyberduck.core.Path;

/**
 * Lists a folder with the session
 */
public class SessionListWorker extends ListWorker {
    public SessionListWorker(final Cache<Path> cache, final Path directory, final ListProgressListener listener) {
        super(cache, directory, listener);
    }
}
