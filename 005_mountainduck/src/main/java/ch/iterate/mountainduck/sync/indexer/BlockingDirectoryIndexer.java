/*
 * Indexes a directory by listing it through a blocking executor on a pooled session and passing
 * the listing through a chain of progress listeners that filter entries, take a path lock and
 * compare entries against stored metadata. When the listing ends, any changed entries trigger a
 * reload of the directory's mounted location. cache and purge work on one path: cache marks it for
 * sync and then downloads a file or indexes a directory, while purge clears the sync marker up the
 * parent chain and truncates cached contents. index, cache and purge each report busy to the
 * registered listeners first and idle last.
 */
package ch.iterate.mountainduck.sync.indexer;

import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.Cache;
import ch.cyberduck.core.Controller;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathCache;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.synchronization.ComparisonService;
import ch.cyberduck.core.threading.BackgroundAction;
import ch.cyberduck.core.threading.DisabledAlertCallback;
import ch.cyberduck.core.threading.ThreadPool;
import ch.cyberduck.core.transfer.TransferItem;
import ch.cyberduck.core.worker.ListWorker;
import ch.cyberduck.core.worker.Worker;
import ch.iterate.mountainduck.fs.DelegatingFilesystemListProgressListener;
import ch.iterate.mountainduck.fs.DisabledFilesystemListProgressListener;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.FilesystemDirectoryGenerations;
import ch.iterate.mountainduck.fs.FilesystemFilterListProgressListener;
import ch.iterate.mountainduck.fs.FilesystemListProgressListener;
import ch.iterate.mountainduck.fs.FilesystemOperationsErrorCallback;
import ch.iterate.mountainduck.fs.FilesystemSessionPool;
import ch.iterate.mountainduck.fs.LockingFilesystemListProgressListener;
import ch.iterate.mountainduck.fs.MountResolver;
import ch.iterate.mountainduck.fs.SyncListProgressListener;
import ch.iterate.mountainduck.fs.WorkdirRetrieval;
import ch.iterate.mountainduck.indexer.DirectoryIndexer;
import ch.iterate.mountainduck.indexer.IndexerCallback;
import ch.iterate.mountainduck.service.DirectoryGenerationsReloadService;
import ch.iterate.mountainduck.service.DisabledReloadService;
import ch.iterate.mountainduck.service.FilesystemOperationsReachability;
import ch.iterate.mountainduck.service.ReloadService;
import ch.iterate.mountainduck.sync.SyncOperations;
import ch.iterate.mountainduck.sync.cache.CacheCallbacks;
import ch.iterate.mountainduck.sync.lock.PathLock;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;
import ch.iterate.mountainduck.sync.option.SyncOption;
import ch.iterate.mountainduck.sync.queue.QueueReadSubmitter;
import ch.iterate.mountainduck.threading.BlockingWorkerExecutor;
import ch.iterate.mountainduck.threading.WorkerExecutor;

import com.dd.plist.NSDictionary;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BlockingDirectoryIndexer
        implements DirectoryIndexer {
    private static final Logger log = LogManager.getLogger(BlockingDirectoryIndexer.class.getName());

    private final FilesystemSessionPool pool;
    private final SyncOption option;
    private final MetadataService<Path> metadata;
    private final WorkerExecutor executor;
    /**
     * A HashSet keeps listeners, so adding the same listener twice notifies it only once, and the
     * order of notification is unspecified.
     */
    private final Set<DirectoryIndexer.Listener> listeners
            = new HashSet<DirectoryIndexer.Listener>();
    private final MountResolver mount;
    private final WorkdirRetrieval workdir;
    private final FilesystemDirectoryGenerations generations;
    private final SyncOperations sync;
    private final FileStatusService status;
    private final FilesystemOperationsErrorCallback error;
    private final PathLock<Boolean> lock;

    public BlockingDirectoryIndexer(final Controller controller, final SyncOption option, final FilesystemSessionPool pool,
                                    final FilesystemDirectoryGenerations generations,
                                    final MetadataService<Path> metadata,
                                    final MountResolver mount,
                                    final WorkdirRetrieval workdir,
                                    final SyncOperations sync,
                                    final FileStatusService status,
                                    final FilesystemOperationsReachability error,
                                    final PathLock<Boolean> lock) {

        this.pool = pool;
        this.option = option;
        this.metadata = metadata;
        this.mount = mount;
        // The executor is created here, not injected, bound to the pool's host with alerts
        // disabled and a scheduled context; shutdown stops it.
        this.executor = new BlockingWorkerExecutor(controller, pool.getHost(),
                new DisabledAlertCallback(), BackgroundAction.Context.scheduled);
        this.workdir = workdir;
        this.generations = generations;
        this.sync = sync;
        this.status = status;
        this.error = error;
        this.lock = lock;
    }

    @Override
    public void shutdown() {
        executor.shutdown();
    }

    @Override
    public void pause(final Filesystem.Pause cause) {
        for(DirectoryIndexer.Listener listener : listeners) {
            log.debug("Notify listener {} for event {}", listener, cause);
            // A pause by the user is reported as paused and a pause for any other cause as
            // stopped; getStatus is not affected by this.
            listener.indexerStatusChanged(cause == Filesystem.Pause.user ? Status.paused : Status.stopped);
        }
    }

    @Override
    public void resume(final Filesystem.Resume cause) {
        for(DirectoryIndexer.Listener listener : listeners) {
            log.debug("Notify listener {} for event {}", listener, cause);
            // Every resume cause is reported to listeners as idle.
            listener.indexerStatusChanged(Status.idle);
        }
    }

    @Override
    public Status getStatus() {
        // getStatus returns idle in every case, including during pause or an index run; only
        // listeners are told busy, paused or stopped.
        return Status.idle;
    }

    @Override
    public DirectoryIndexer.Stats stats() {
        return Stats.IDLE;
    }

    @Override
    public DirectoryIndexer withListener(final Listener listener) {
        listeners.add(listener);
        return this;
    }

    @Override
    public void flush() {
    }

    @Override
    public void index(final Path directory, final IndexerCallback index, final QueueReadSubmitter read, final CacheCallbacks cache, final ReloadService reload, final ThreadPool.Priority priority, final Action action) {
        if(log.isInfoEnabled()) {
            log.info("Index directory {}", directory);
        }
        for(Listener l : listeners) {
            l.indexerStatusChanged(DirectoryIndexer.Status.busy);
        }
        try {
            // The sync listener is kept in a local so the cleanup override below can read the
            // changeset it gathered while the listing was processed.
            final SyncListProgressListener sync = new SyncListProgressListener(pool.getHost(),
                    directory, option, metadata, new DisabledFilesystemListProgressListener(), read, index, cache, workdir, action, status,
                    pool.getFeature(ComparisonService.class));
            // Listener chain from outside in: the delegating wrapper with the cleanup override,
            // the filter, then the lock listener around the sync listener. The lock choice is the
            // same as in LockingDirectoryIndexer: the lock as given for monitor actions, its
            // blocking form for any other action.
            final FilesystemListProgressListener listener = new DelegatingFilesystemListProgressListener(
                    new FilesystemFilterListProgressListener(
                            new LockingFilesystemListProgressListener(sync, directory,
                                    action == Action.monitor ? lock : lock.blocking()))) {
                @Override
                public void cleanup(final Path directory, final AttributedList<Path> list, final Optional<BackgroundException> e) {
                    // super.cleanup runs first so the inner listeners finish their own cleanup
                    // before the changeset is read and a reload is issued.
                    super.cleanup(directory, list, e);
                    final Map<Path, ReloadService.Change> changeset = sync.getChangeset();
                    log.debug("Retrieved changeset {}", changeset);
                    // An empty changeset means no entry changed, so no reload is done; otherwise
                    // the generations reload service reloads the location the mount resolver maps
                    // the directory to, using the reload service the caller passed in.
                    if(!changeset.isEmpty()) {
                        new DirectoryGenerationsReloadService(generations, reload)
                                .reload(directory, mount.resolve(directory), changeset);
                    }
                    else {
                        log.warn("Skip reloading directory {}", directory);
                    }
                }
            };
            try {
                // Listing results reach the listener chain above; an empty path cache is handed to
                // the list worker.
                this.executor.run(new ListWorker(PathCache.empty(), directory, listener), pool);
            }
            catch(BackgroundException failure) {
                // A listing failure is logged and passed to the error callback instead of being
                // thrown, so index returns normally.
                log.warn("Failure {} updating index for directory {}", failure, directory);
                error.failure(failure);
            }
        }
        finally {
            // finally returns listeners to idle even when building the listener chain or the
            // listing throws an unchecked exception.
            for(Listener l : listeners) {
                l.indexerStatusChanged(DirectoryIndexer.Status.idle);
            }
        }
    }

    @Override
    public void cache(final Path file, final QueueReadSubmitter read, final CacheCallbacks cache, final IndexerCallback index) {
        for(Listener l : listeners) {
            l.indexerStatusChanged(DirectoryIndexer.Status.busy);
        }
        // An empty dictionary under the sync key is written before any caching, marking the path
        // for sync; _purge deletes this same key.
        metadata.write(file, MetadataStorage.Key.sync, new NSDictionary());
        try {
            this._cache(file, read, cache, index);
        }
        finally {
            for(Listener l : listeners) {
                l.indexerStatusChanged(DirectoryIndexer.Status.idle);
            }
        }
    }

    private void _cache(final Path file, final QueueReadSubmitter read, final CacheCallbacks cache, final IndexerCallback index) {
        if(file.isSymbolicLink()) {
            // Do not cache symbolic links
            return;
        }
        if(file.isDirectory() && !file.isSymbolicLink()) {
            // A directory is cached by indexing it with reloads disabled, maximum priority and
            // user action, so the blocking lock is used. Since index notifies listeners itself,
            // they see idle from this inner call before cache's own finally sends idle again.
            index(file, index, read, cache, new DisabledReloadService(), ThreadPool.Priority.max, Action.user);
            // The directory's cache entry is invalidated only after the index call has returned.
            cache.invalidate(file);
        }
        else {
            try {
                log.debug("Download file {} in cache", file);
                // For a file, its local cache location is looked up and the read submitter is
                // asked to fetch the remote file into it; any failure goes to the error callback.
                read.read(cache.find(file), file);
            }
            catch(BackgroundException failure) {
                log.warn("Failure caching file {}", file);
                error.failure(failure);
            }
        }
    }

    @Override
    public void purge(final Path file, final CacheCallbacks cache) {
        for(Listener l : listeners) {
            l.indexerStatusChanged(DirectoryIndexer.Status.busy);
        }
        try {
            // The local location is found once for the top-level path; if that lookup fails it is
            // only logged and nothing is purged.
            _purge(file, cache.find(file), cache);
        }
        catch(BackgroundException e) {
            log.error("Failure {} finding file {} in cache", e, file);
        }
        finally {
            for(Listener l : listeners) {
                l.indexerStatusChanged(DirectoryIndexer.Status.idle);
            }
        }
    }

    private void _purge(final Path file, final Local local, final CacheCallbacks cache) throws BackgroundException {
        Path f = file;
        // The do-while always deletes the marker on the path itself, then walks up while the
        // ancestor is inside or equal to the working directory. Example with workdir /home and
        // file /home/a/b.txt: markers on /home/a/b.txt, /home/a and /home are deleted, then / is
        // neither inside nor equal to /home, so the loop ends.
        do {
            metadata.delete(f, MetadataStorage.Key.sync);
            // Breaking at the root avoids asking the root for a parent.
            if(f.isRoot()) {
                break;
            }
            f = f.getParent();
        }
        while(f.isChild(workdir.getWorkdir()) || f.equals(workdir.getWorkdir()));

        // For a symbolic link the markers above are already removed, but no cached contents are
        // touched.
        if(file.isSymbolicLink()) {
            // Do not purge symbolic links
            return;
        }
        if(file.isDirectory()) {
            try {
                // Each listed cache entry is purged with its own remote and local path, so every
                // child again walks its ancestor chain; the directory's cache entry is invalidated
                // after all children.
                for(TransferItem item : cache.list(file)) {
                    this._purge(item.remote, item.local, cache);
                }
                cache.invalidate(file);
            }
            catch(BackgroundException e) {
                // A listing failure is only logged, which also skips the invalidation of the
                // directory's cache entry.
                log.error("Failure {} listing directory {}", e, local);
            }
        }
        else {
            // Truncate file contents
            log.warn("Truncate file {} in cache", local);
            // Files are handed to the sync operations with both their local and remote path.
            sync.purge(local, file);
        }
    }
}
