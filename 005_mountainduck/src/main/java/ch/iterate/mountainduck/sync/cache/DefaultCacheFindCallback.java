/*
 * Looks up cached files. find maps one remote path to its cache location and fails when nothing
 * exists there. list pairs each child the cache lists for a directory with its cache location.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.DisabledProgressListener;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.nio.LocalProtocol;
import ch.cyberduck.core.transfer.TransferItem;
import ch.iterate.mountainduck.fs.DequeFilesystemListProgressListener;
import ch.iterate.mountainduck.fs.FilesystemListProgressListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultCacheFindCallback implements CacheFindCallback {
    private static final Logger log = LogManager.getLogger(DefaultCacheFindCallback.class.getName());
    private final LocalCache<?> cache;

    public DefaultCacheFindCallback(final LocalCache<?> cache) {
        this.cache = cache;
    }

    @Override
    public Local find(final Path file) throws NotfoundException {
        log.debug("Find {}", file);
        Local local = cache.toLocal(file);
        if(!local.exists()) {
            // A missing cache file raises NotfoundException carrying the remote absolute path, not
            // the local one.
            throw new NotfoundException(file.getAbsolute());
        }
        return local;
    }

    @Override
    public List<TransferItem> list(final Path directory) throws BackgroundException {
        log.debug("List {}", directory);
        final List<TransferItem> children = new ArrayList<>();
        // The cache fills a deque-backed listener, which is built with a local-protocol Host and a
        // progress listener that does nothing.
        final FilesystemListProgressListener listener = cache.list(directory, new DequeFilesystemListProgressListener(
                new Host(new LocalProtocol()), new DisabledProgressListener()));
        Path next;
        // Drains the listener until next returns null, keeping the order it yields; an empty
        // directory gives an empty list.
        while(null != (next = listener.next())) {
            children.add(new TransferItem(next, cache.toLocal(next)));
        }
        return children;
    }
}
