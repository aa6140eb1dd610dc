/*
 * Lists one directory through the session list worker with an empty cache, filters the entries
 * with FilesystemListFilter and passes them to a filesystem progress listener. The listener is
 * reset first, then gets the whole filtered list in one chunk. Cleanup then tells it how the run
 * ended: finish on success, or error with a ListCanceledException when cancelled. A listing
 * failure goes to the listener and is also rethrown.
 */
package ch.iterate.mountainduck.sync.indexer;

import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathCache;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ListCanceledException;
import ch.cyberduck.core.worker.SessionListWorker;
import ch.iterate.mountainduck.fs.FilesystemListFilter;
import ch.iterate.mountainduck.fs.FilesystemListProgressListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IndexingListWorker extends SessionListWorker {
    private static final Logger log = LogManager.getLogger(IndexingListWorker.class.getName());

    private final Path directory;
    private final FilesystemListProgressListener listener;

    public IndexingListWorker(final Path directory, final FilesystemListProgressListener listener) {
        // Passes an empty cache rather than a shared one.
        super(PathCache.empty(), directory, listener);
        this.directory = directory;
        this.listener = listener;
    }

    @Override
    public AttributedList<Path> run(final Session<?> session) throws BackgroundException {
        try {
            listener.reset();
            AttributedList<Path> list = super.run(session).filter(new FilesystemListFilter());
            listener.chunk(directory, list);
            return list;
        }
        catch(BackgroundException e) {
            log.warn(String.format("Notify listener %s of error %s", listener, e));
            // The listener learns of the failure here, and the caller still gets the exception.
            listener.error(e);
            throw e;
        }
    }

    @Override
    public void cleanup(final AttributedList<Path> list) {
        // Compares references, so only the emptyList instance itself takes this branch, not just
        // any list with zero entries.
        if(AttributedList.<Path>emptyList() == list) {
            log.warn(String.format("Cancel cleanup of worker for %s", directory));
            listener.error(new ListCanceledException(list));
        }
        else {
            // A cancelled run still holds a partial listing, which is sent to the listener as an
            // error instead of finish.
            if(isCanceled()) {
                log.warn(String.format("Notify listener %s with partial directory listing for %s", listener, directory));
                listener.error(new ListCanceledException(list));
            }
            else {
                if(log.isDebugEnabled()) {
                    log.debug(String.format("Notify listener %s for %s", listener, directory));
                }
                listener.finish();
            }
        }
        // Runs in every branch, after the listener is notified.
        super.cleanup(list);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("IndexingListWorker{");
        sb.append("directory=").append(directory);
        sb.append(", listener=").append(listener);
        sb.append('}');
        return sb.toString();
    }
}
