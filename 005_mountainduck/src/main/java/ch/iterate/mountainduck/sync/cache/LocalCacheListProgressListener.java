/*
 * Rewrites each entry of a directory listing from its local cache path to its remote path, with
 * attributes read from the metadata cache, before progress reaches the wrapped listener. Entries
 * the cache cannot map are dropped from the list. Once the cache is closed, a visit aborts with
 * ConnectionCanceledException.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.iterate.mountainduck.fs.FilesystemIndexedListProgressListener;
import ch.iterate.mountainduck.fs.FilesystemListProgressListener;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocalCacheListProgressListener extends FilesystemIndexedListProgressListener {
    private static final Logger log = LogManager.getLogger(LocalCacheListProgressListener.class.getName());

    private final MetadataLocalCache<?> cache;

    public LocalCacheListProgressListener(final MetadataLocalCache<?> cache, final FilesystemListProgressListener proxy) {
        super(proxy);
        this.cache = cache;
    }

    public void visit(final AttributedList<Path> list, final int index, final Path file) throws ConnectionCanceledException {
        switch(cache.getState()) {
            case closed:
                throw new ConnectionCanceledException();
        }
        final Path remote;
        try {
            // An entry without a cache mapping throws NotfoundException. It is then removed at its
            // index instead of being replaced with the remote path.
            remote = cache.toRemote(file);
        }
        catch(NotfoundException e) {
            // Skipping not cached file
            log.error("Skip file {} not found in cache", file);
            list.remove(index);
            return;
        }
        // Update attributes
        list.set(index, remote.withAttributes(cache.getattr(remote)));
    }

    @Override
    public void cleanup(final Path directory, final AttributedList<Path> list, final Optional<BackgroundException> e) {
        try {
            // Cleanup is passed on with the remote directory. If the directory has no mapping, the
            // wrapped listener's cleanup is not called at all.
            final Path remote = cache.toRemote(directory);
            super.cleanup(remote, list, e);
        }
        catch(NotfoundException ex) {
            // Skipping not cached directory
            log.error("Skip directory {} not found in cache", directory);
        }
    }
}
