/*
 * Decides, when a queue asks for a directory's index to be refreshed, whether to start indexing,
 * and reports whether it did. The directory's state from the status service gates the work.
 * Otherwise indexing starts at top priority with a recursive visitor that forwards to no further
 * callback, so only the recursion acts on visited entries. The boolean result tells the caller
 * whether the index call returned without an exception.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.threading.ThreadPool;
import ch.iterate.mountainduck.fs.status.FileStatusService;
import ch.iterate.mountainduck.indexer.DirectoryIndexer;
import ch.iterate.mountainduck.service.ReloadService;
import ch.iterate.mountainduck.sync.cache.LocalCache;
import ch.iterate.mountainduck.sync.indexer.RecursiveDirectoryIndexer;
import ch.iterate.mountainduck.sync.metadata.MetadataService;

import com.dd.plist.NSDictionary;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultIndexerIndexCallback implements QueueIndexCallback {
    private static final Logger log = LogManager.getLogger(DefaultIndexerIndexCallback.class.getName());

    private final Host bookmark;
    private final LocalCache<?> cache;
    private final MetadataService<NSDictionary> metadata;
    private final DirectoryIndexer indexer;
    private final FileStatusService status;
    private final ReloadService reload;

    public DefaultIndexerIndexCallback(final Host bookmark, final LocalCache<?> cache, final MetadataService<NSDictionary> metadata,
                                       final DirectoryIndexer indexer, final FileStatusService status, final ReloadService reload) {
        this.bookmark = bookmark;
        this.cache = cache;
        this.metadata = metadata;
        this.indexer = indexer;
        this.status = status;
        this.reload = reload;
    }

    /**
     * The local file argument is not read; only the remote directory's state and path are used.
     */
    @Override
    public boolean index(final Local file, final Path directory) {
        final FileStatusService.SyncState state = status.getStatus(directory).getState();
        switch(state) {
            // States local and inprogress skip indexing and yield false; every other state,
            // unknown included, proceeds to indexing.
            case local:
            case inprogress:
                log.warn(String.format("Skip index update for %s with in %s state", directory, state));
                return false;
            default:
                try {
                    indexer.index(directory, new RecursiveDirectoryIndexer.RecursiveDirectoryIndexerVisitorCallback(indexer, bookmark, cache, metadata,
                            DirectoryIndexer.NO_CALLBACK, reload), ThreadPool.Priority.max, reload);
                    return true;
                }
                catch(BackgroundException e) {
                    // A failure is only logged and reported to the caller as false.
                    log.warn(String.format("Unhandled failure %s", e));
                }
                return false;
        }
    }
}
