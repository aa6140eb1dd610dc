/*
 * Delays directory indexing requests and, when each one falls due, decides whether the directory
 * needs re-indexing. Submissions are keyed by a cache reference and carry an operation naming the
 * remote directory; the delay defaults to a host preference and the start time to the directory's
 * last-updated time from the status service. When the callback runs, the directory's sync state
 * picks the path: placeholders are indexed at once, remote directories may first have fresh server
 * attributes compared with stored metadata, and other states are skipped.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.preferences.PreferencesReader;
import ch.cyberduck.core.synchronization.ComparisonService;
import ch.iterate.mountainduck.indexer.IndexerCallback;
import ch.iterate.mountainduck.sync.cache.CacheCallbacks;
import ch.iterate.mountainduck.sync.conflict.MetadataConflictResolutionStrategy;
import ch.iterate.mountainduck.sync.queue.QueueReadSubmitter;
import ch.iterate.mountainduck.sync.queue.SerializableOperation;
import ch.iterate.mountainduck.sync.status.DirectoryIndexStatusService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DelayedIndexerSubmitter extends DelayedSubmitter<FilesystemCacheReference, SerializableOperation> {
    private static final Logger log = LogManager.getLogger(DelayedIndexerSubmitter.class.getName());

    private final PreferencesReader preferences;
    private final DirectoryIndexStatusService status;

    public DelayedIndexerSubmitter(final FilesystemOperations<?> fs, final QueueReadSubmitter queue,
                                   final CacheCallbacks cache, final DirectoryIndexStatusService status,
                                   final IndexerCallback indexer) {
        // The host's "fs.monitor.interval.ms" preference becomes the delay given to the base
        // submitter.
        this(fs, queue, cache, status, indexer, HostPreferencesFactory.get(fs.getHost()).getLong("fs.monitor.interval.ms"));
    }

    public DelayedIndexerSubmitter(final FilesystemOperations<?> fs, final QueueReadSubmitter queue,
                                   final CacheCallbacks cache, final DirectoryIndexStatusService status,
                                   final IndexerCallback indexer, final long delay) {
        super(new IndexerSubmitterCallback(fs, queue, cache, status, indexer), delay);
        this.status = status;
        // Host preferences are kept so that the per-submission default delay is read at each
        // submit rather than fixed here.
        this.preferences = HostPreferencesFactory.get(fs.getHost());
    }

    /**
     * Runs once a delayed submission is due; its boolean result goes back to the base submitter
     * and is false on every path here except a directory the server reports as not found.
     */
    private static final class IndexerSubmitterCallback implements DelayedSubmitter.Callback<SerializableOperation> {

        private final FilesystemOperations<?> fs;
        private final QueueReadSubmitter queue;
        private final CacheCallbacks cache;
        private final DirectoryIndexStatusService status;
        private final IndexerCallback indexer;

        public IndexerSubmitterCallback(final FilesystemOperations<?> fs, final QueueReadSubmitter queue,
                                        final CacheCallbacks cache, final DirectoryIndexStatusService status,
                                        final IndexerCallback indexer) {
            this.fs = fs;
            this.queue = queue;
            this.cache = cache;
            this.status = status;
            this.indexer = indexer;
        }

        @Override
        public boolean invoke(final SerializableOperation operation) {
            final Path directory = operation.getRemote();
            final FileStatusService.SyncState state = status.getStatus(directory).getState();
            switch(state) {
                case placeholder:
                    index(directory);
                    break;
                case remote:
                    // The "fs.monitor.attributes.check" flag is read from global preferences, not
                    // the host's; when it is off, the directory is indexed without asking the
                    // server for attributes.
                    if(PreferencesFactory.get().getBoolean("fs.monitor.attributes.check")) {
                        final ComparisonService comparison = fs.getFeature(ComparisonService.class);
                        log.debug("Compare {} with {}", directory, comparison);
                        // The directory's own attributes are passed as both sides; an unknown
                        // result means the comparison service cannot judge them, so no attributes
                        // are fetched and the directory is indexed directly.
                        switch(comparison.compare(Path.Type.directory, directory.attributes(), directory.attributes())) {
                            case unknown:
                                log.debug("Skip retrieving attributes for {} with {}", directory, comparison);
                                index(directory);
                                return false;
                            default:
                                // Stored metadata is read before fetching so it can be compared
                                // with what the server reports now.
                                final PathAttributes cached = fs.getMetadataService().getMetadata(operation.getRemote());
                                final PathAttributes latest;
                                try {
                                    log.debug("Retrieve latest attributes for {}", directory);
                                    latest = fs.getattr(directory, FilesystemCallbacks.Flags.online);
                                }
                                catch(NotfoundException e) {
                                    log.warn("Failure {} retrieving attributes for {}", e, directory);
                                    return true;
                                }
                                catch(BackgroundException e) {
                                    log.warn("Failure {} retrieving attributes for {}", e, directory);
                                    return false;
                                }
                                // Any outcome other than equal, including a conflict or an unknown
                                // result, leads to re-indexing.
                                switch(new MetadataConflictResolutionStrategy(fs.getFeature(ComparisonService.class), fs.getMetadataService())
                                        .compare(Path.Type.directory, cached, latest)) {
                                    case equal:
                                        log.debug("Skip indexing {} with no change", directory);
                                        // Recording the current time as last updated moves forward
                                        // the timestamp that later submit calls use as their
                                        // start.
                                        status.setLastUpdated(directory, System.currentTimeMillis());
                                        return false;
                                    default:
                                        index(directory);
                                        return false;
                                }
                        }
                    }
                    log.debug("Skip retrieving attributes for {}", directory);
                    index(directory);
                    break;
                default:
                    // States other than placeholder and remote are neither indexed nor checked.
                    log.warn("Skip checking {} with state {}", directory, state);
                    break;
            }
            return false;
        }

        private void index(final Path directory) {
            log.debug("Submit {} to indexer {}", directory, indexer);
            indexer.index(directory, queue, cache);
        }
    }

    @Override
    public void submit(final FilesystemCacheReference file, final SerializableOperation directory) {
        // The default delay is read from "fs.monitor.delay.ms" on each call, so a changed
        // preference applies to later submissions.
        this.submit(file, directory, preferences.getLong("fs.monitor.delay.ms"));
    }

    @Override
    public void submit(final FilesystemCacheReference file, final SerializableOperation directory, final Long delay) {
        // The directory's last-updated time is used as the timestamp, and every submission through
        // this overload is repeatable.
        this.submit(file, directory, status.getLastUpdated(directory.getRemote()), delay, true);
    }

    @Override
    public void submit(final FilesystemCacheReference key, final SerializableOperation directory,
                       final Long timestamp, final Long delay, final boolean repeat) {
        // A pending entry for the key is kept when the new request is one-off or the pending one
        // already repeats; only a pending one-off entry is replaced, and only by a repeatable
        // request. For example, a pending one-off plus a repeatable submit reaches the base class,
        // while two repeatable submits keep the first.
        if(this.contains(key)) {
            if(!repeat || this.get(key).isRepeat()) {
                log.warn("Skip submitting {}", directory);
                return;
            }
            log.warn("Replace existing single operation for {} with a repeatable one", key);
        }
        super.submit(key, directory, timestamp, delay, repeat);
    }
}
