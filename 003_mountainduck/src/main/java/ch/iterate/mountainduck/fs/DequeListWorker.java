/*
 * Extends the directory listing worker so that each finished listing, after the base cleanup, is
 * also passed to the progress listener's own cleanup.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.Cache;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.worker.ListWorker;

public class DequeListWorker extends ListWorker {

    /**
     * Kept with its specific type so that cleanup can call its cleanup method.
     */
    private final FilesystemListProgressListener listener;

    public DequeListWorker(final Cache<Path> cache, final Path directory, final FilesystemListProgressListener listener) {
        super(cache, directory, listener);
        this.listener = listener;
    }

    @Override
    public void cleanup(final AttributedList<Path> list) {
        super.cleanup(list);

        // Runs after the base cleanup, so the listener gets the list only once the base worker is
        // done with it.
        listener.cleanup(list);
    }
}
