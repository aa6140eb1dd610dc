/*
 * Adapts a proxied remote filesystem to a file-provider mount, routing every change through a
 * local metadata store and a queued sync pipeline instead of contacting the server directly. The
 * constructor builds layered decorator chains: a sync queue, the sync operations that feed it, a
 * directory indexer with a rescheduling wrapper, a local cache quota indexer and a delayed
 * monitor. All of them share one metadata service, one file identifier mapper and one set of cache
 * callbacks. open(Path, Local) must run before anything else, because it opens the history,
 * metadata, monitor and queue and then starts the indexers; close shuts these down again. Status
 * events from the queue and indexer come back through the listener methods, which refresh folder
 * badges and the background status listener.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.core.BytecountStreamListener;
import ch.cyberduck.core.Controller;
import ch.cyberduck.core.Filter;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.SimplePathPredicate;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.LockedException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.io.StreamCancelation;
import ch.cyberduck.core.io.StreamListener;
import ch.cyberduck.core.io.StreamProgress;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.preferences.HostPreferences;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.threading.ThreadPool;
import ch.cyberduck.core.transfer.TransferItem;
import ch.cyberduck.core.transfer.TransferProgress;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.iterate.mountainduck.fs.ConnectMode;
import ch.iterate.mountainduck.fs.DelayedIndexerSubmitter;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.fs.FileidMapper;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.FilesystemCacheReference;
import ch.iterate.mountainduck.fs.FilesystemCallbacks;
import ch.iterate.mountainduck.fs.FilesystemFilenameBlacklist;
import ch.iterate.mountainduck.fs.FilesystemListProgressListener;
import ch.iterate.mountainduck.fs.FilesystemLockWorker;
import ch.iterate.mountainduck.fs.FilesystemMountResolver;
import ch.iterate.mountainduck.fs.FilesystemOperations;
import ch.iterate.mountainduck.fs.FilesystemSessionPool;
import ch.iterate.mountainduck.fs.FilesystemUnlockWorker;
import ch.iterate.mountainduck.fs.MountResolver;
import ch.iterate.mountainduck.fs.MountStatus;
import ch.iterate.mountainduck.fs.PathFilenameComposer;
import ch.iterate.mountainduck.fs.ProxyFilesystemOperations;
import ch.iterate.mountainduck.fs.SimplePathNameComposer;
import ch.iterate.mountainduck.fs.SyncQueueMountStatus;
import ch.iterate.mountainduck.fs.WorkingSetFileidMapper;
import ch.iterate.mountainduck.fs.badge.DefaultFileOverlayIconService;
import ch.iterate.mountainduck.fs.badge.FileOverlayIconService;
import ch.iterate.mountainduck.indexer.DirectoryIndexer;
import ch.iterate.mountainduck.indexer.StatsDirectoryIndexer;
import ch.iterate.mountainduck.service.BackgroundStatusListener;
import ch.iterate.mountainduck.service.FilesystemOperationsReachability;
import ch.iterate.mountainduck.service.ReloadService;
import ch.iterate.mountainduck.sync.BlockingExecutorSyncOperations;
import ch.iterate.mountainduck.sync.ContainerLocationSyncOperations;
import ch.iterate.mountainduck.sync.FeatureAwareSyncOperations;
import ch.iterate.mountainduck.sync.LockingSyncOperations;
import ch.iterate.mountainduck.sync.LoggingSyncOperations;
import ch.iterate.mountainduck.sync.MetadataResolveSyncOperations;
import ch.iterate.mountainduck.sync.PlaceholderStatusSyncOperations;
import ch.iterate.mountainduck.sync.QueuingSyncOperations;
import ch.iterate.mountainduck.sync.SyncOperations;
import ch.iterate.mountainduck.sync.TemporaryExcludeSyncOperations;
import ch.iterate.mountainduck.sync.cache.CacheCallbacks;
import ch.iterate.mountainduck.sync.cache.FailFastCacheCallbacks;
import ch.iterate.mountainduck.sync.cache.FileHistoryCacheCallbacks;
import ch.iterate.mountainduck.sync.cache.LocalCacheIndexer;
import ch.iterate.mountainduck.sync.cache.LoggingCacheCallbacks;
import ch.iterate.mountainduck.sync.history.FileHistory;
import ch.iterate.mountainduck.sync.history.FileHistoryFactory;
import ch.iterate.mountainduck.sync.indexer.BlockingDirectoryIndexer;
import ch.iterate.mountainduck.sync.indexer.LockingDirectoryIndexer;
import ch.iterate.mountainduck.sync.indexer.ReschedulingDirectoryIndexer;
import ch.iterate.mountainduck.sync.indexer.ThreadedDirectoryIndexer;
import ch.iterate.mountainduck.sync.lock.PathLock;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;
import ch.iterate.mountainduck.sync.metadata.ProxyFileidMapperMetadataService;
import ch.iterate.mountainduck.sync.option.SelectiveSyncOption;
import ch.iterate.mountainduck.sync.option.SyncOption;
import ch.iterate.mountainduck.sync.queue.BlockingSyncQueue;
import ch.iterate.mountainduck.sync.queue.DefaultIndexerCallback;
import ch.iterate.mountainduck.sync.queue.FailFastQueueReadSubmitter;
import ch.iterate.mountainduck.sync.queue.FileidAliasSyncQueueListener;
import ch.iterate.mountainduck.sync.queue.FileidOperationAliasResolver;
import ch.iterate.mountainduck.sync.queue.MetadataLockQueueCallback;
import ch.iterate.mountainduck.sync.queue.MountStatusQueueReadSubmitter;
import ch.iterate.mountainduck.sync.queue.Operation;
import ch.iterate.mountainduck.sync.queue.QueueCallbacks;
import ch.iterate.mountainduck.sync.queue.QueueDiscardCallback;
import ch.iterate.mountainduck.sync.queue.QueueErrorCallback;
import ch.iterate.mountainduck.sync.queue.QueueProgressCallback;
import ch.iterate.mountainduck.sync.queue.QueueReadSubmitter;
import ch.iterate.mountainduck.sync.queue.SerializableOperation;
import ch.iterate.mountainduck.sync.queue.StatsSyncQueue;
import ch.iterate.mountainduck.sync.queue.SyncOperationCanceledException;
import ch.iterate.mountainduck.sync.queue.SyncQueue;
import ch.iterate.mountainduck.sync.quota.BlockingLocalCacheQuotaIndexer;
import ch.iterate.mountainduck.sync.quota.LocalCacheQuotaStrategy;
import ch.iterate.mountainduck.sync.quota.RecursiveLocalCacheIndexer;
import ch.iterate.mountainduck.sync.quota.ReschedulingLocalCacheQuotaIndexer;
import ch.iterate.mountainduck.sync.quota.ThreadedLocalCacheIndexer;
import ch.iterate.mountainduck.sync.status.BadgeFileStatusService;
import ch.iterate.mountainduck.sync.status.MetadataDirectoryIndexStatusService;
import ch.iterate.mountainduck.sync.status.PlaceholderStatusService;

import com.dd.plist.NSDictionary;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Registered as listener on the indexer and scheduler, and wrapped into the queue's alias
 * listener, so status changes from the pipelines it builds are reported back here.
 */
public class FileProviderFilesystemOperations extends ProxyFilesystemOperations<String> implements SyncQueue.Listener, DirectoryIndexer.Listener {
    private static final Logger log = LogManager.getLogger(FileProviderFilesystemOperations.class.getName());

    private final FileHistory history;
    private final FileProviderManagerInitializer provider;
    private final FilesystemOperationsReachability reachability;
    private final FileidMapper<String> fileid;
    private final MetadataService<Path> metadata;
    private final Host bookmark;
    private final PathFilenameComposer composer;
    private final BackgroundStatusListener listener;
    /**
     * Outermost queue. The badge, mount status, quota cleaner and file status services are all
     * given this same instance, so they observe one shared queue state.
     */
    private final SyncQueue queue;
    private final MountResolver mount;
    private final FilesystemSessionPool pool;
    /**
     * Threaded, locking indexer wrapped for statistics. pause and resume act on this instance, and
     * the monitor and indexer callbacks use it to run indexing passes.
     */
    private final DirectoryIndexer indexer;
    /**
     * Rescheduling wrapper around the same indexer instance. open starts the initial indexing pass
     * through this one, and close shuts it down.
     */
    private final DirectoryIndexer scheduler;
    private final ReloadService reload;
    private final CacheCallbacks callbacks;
    private final LocalCacheIndexer cleaner;
    /**
     * Entry point for every mutating operation below. Each call passes through the decorator
     * layers down to the queuing layer, which submits it to the queue.
     */
    private final SyncOperations sync;
    private final FileOverlayIconService badge;
    private final MountStatus status;
    private final SyncOption options;
    /**
     * Submits read requests so that their progress is reported in real time. The monitor and the
     * initial indexing pass both reach it through a fail-fast wrapper.
     */
    private final QueueReadSubmitter read;
    /**
     * Holds the directories registered through monitor(Path, boolean) and submits list operations
     * for them, either at once or after a delay.
     */
    private final DelayedIndexerSubmitter monitor;
    private final FileStatusService syncstate;
    /**
     * Preferences are queried at call time in each method rather than copied into fields, so every
     * check reads the value current at that moment.
     */
    private final HostPreferences preferences;

    /**
     * Lock owner files created in the mount
     */
    private final Set<FilesystemCacheReference> owners = ConcurrentHashMap.newKeySet();

    /**
     * Construction order matters. fileid must exist before metadata, which wraps it; callbacks
     * must exist before the queue; the queue before sync; sync before the indexer; and the indexer
     * before the scheduler and monitor that delegate to it.
     */
    public FileProviderFilesystemOperations(final Controller controller,
                                            final FilesystemOperations<String> proxy,
                                            final MetadataService<String> fileidmetadata,
                                            final FileProviderWorkingSet workingset,
                                            final PathLock<Boolean> lock,
                                            final FileProviderManagerInitializer provider,
                                            final BackgroundStatusListener listener,
                                            final FilesystemOperationsReachability reachability) {
        super(proxy);
        this.bookmark = proxy.getHost();
        this.pool = proxy.getPool();
        // File history is kept in the queue directory derived from the bookmark, so history and
        // queue state for a host stay together.
        this.history = FileHistoryFactory.get(SyncQueue.directory(proxy.getHost()));
        this.provider = provider;
        this.reachability = reachability;
        this.composer = new SimplePathNameComposer();
        // Combine mapping of in memory working set fileid and more persistent storage mapping
        this.fileid = new WorkingSetFileidMapper(
                new FileProviderItemIdentifierMapper(bookmark, this, fileidmetadata),
                workingset);
        // Path-keyed view over the string-keyed store given by the caller, translating each path
        // through the combined identifier mapper.
        this.metadata = new ProxyFileidMapperMetadataService(fileidmetadata, fileid);
        this.listener = listener;
        this.mount = new FilesystemMountResolver(this);
        // Innermost layer pushes changes to the file provider. Around it, history recording and
        // logging are added, and every other component receives this combined instance.
        this.callbacks = new LoggingCacheCallbacks(
                new FileHistoryCacheCallbacks(
                        new FileProviderChangeCallback(provider, fileid, fileidmetadata, mount, workingset, this),
                        bookmark, history, metadata, mount)
        );
        this.reload = new FileProviderReloadService(provider);
        // Queue layering from inside out: the executor runs operations on the session pool, the
        // locking layer guards each one with the path lock, and the blocking queue adds
        // reachability and alias handling. Statistics and the file-provider wrapper sit outside
        // these.
        this.queue = new FileProviderSyncQueue(bookmark,
                new StatsSyncQueue(
                        new BlockingSyncQueue(
                                new LockingSyncOperations(
                                        new BlockingExecutorSyncOperations(
                                                controller, pool, metadata, callbacks, mount, this),
                                        lock, metadata, callbacks),
                                pool, metadata, history, callbacks, mount, reachability, new FileidAliasSyncQueueListener(this, fileid))
                ), provider);
        // Selective sync option consulted by the indexer and the quota cleaner to decide which
        // paths take part in syncing.
        this.options = new SelectiveSyncOption(this, metadata);
        // Sync layers from outside in: logging, container location, file provider, temporary
        // exclude, placeholder status, feature awareness and metadata resolution. The queuing
        // layer at the bottom resolves identifier aliases and enqueues the operation.
        this.sync = new LoggingSyncOperations(
                new ContainerLocationSyncOperations(
                        controller,
                        new FileProviderSyncOperations(
                                new TemporaryExcludeSyncOperations(
                                        new PlaceholderStatusSyncOperations(
                                                new FeatureAwareSyncOperations(
                                                        new MetadataResolveSyncOperations(
                                                                // Lookup file identifier aliases for temporary file names before sync operations
                                                                new QueuingSyncOperations(queue, metadata, new FileidOperationAliasResolver(fileid)),
                                                                metadata),
                                                        pool, this),
                                                metadata, this),
                                        bookmark, metadata),
                                bookmark, callbacks, metadata, this),
                        pool)
        );
        // Indexer stack: a blocking core that compares listings and drives sync, wrapped for path
        // locking, threading and statistics. This object receives indexerStatusChanged through
        // withListener.
        this.indexer = new StatsDirectoryIndexer(
                new ThreadedDirectoryIndexer(
                        new LockingDirectoryIndexer(
                                new BlockingDirectoryIndexer(controller, options, pool, proxy.getGenerations(), metadata,
                                        mount, this, sync, new PlaceholderStatusService(metadata, this), reachability, lock), lock)
                )
        ).withListener(this);
        this.scheduler = new ReschedulingDirectoryIndexer(indexer).withListener(this);
        // Quota cleaner uses its own FilesystemMountResolver instance rather than the mount field,
        // and works against the same queue, metadata and sync chain as everything else.
        this.cleaner = new ReschedulingLocalCacheQuotaIndexer(
                new RecursiveLocalCacheIndexer(
                        new ThreadedLocalCacheIndexer(
                                new BlockingLocalCacheQuotaIndexer(bookmark, options, queue, metadata, callbacks,
                                        new FilesystemMountResolver(this), sync)
                        )
                ), metadata
        );
        // Badge service builds a separate SelectiveSyncOption instance, while taking the same
        // queue as the other services.
        this.badge = new DefaultFileOverlayIconService(queue, new SelectiveSyncOption(this, metadata));
        // Mount status is derived purely from the queue's state.
        this.status = new SyncQueueMountStatus(queue);
        // Changes to read operations are reported directly in real-time
        this.read = new MountStatusQueueReadSubmitter(
                this,
                new FileProviderDownloadRequestSubmitter(provider, fileid, callbacks)
        );
        // Monitor submissions reuse the fail-fast read path and fail-fast cache callbacks, and
        // re-index through the shared indexer with the monitor action.
        this.monitor = new DelayedIndexerSubmitter(this,
                // Deferring concurrent transfer between fetching metadata (placeholder) and file read
                new FailFastQueueReadSubmitter(read, metadata),
                // Single callback rejecting other operations for same file to prevent file overwrites (atomic-save) with alias
                new FailFastCacheCallbacks(callbacks, metadata, queue),
                // Reading current state with placeholder flags from metadata service
                new MetadataDirectoryIndexStatusService(metadata),
                new DefaultIndexerCallback(indexer, reload, DirectoryIndexer.Action.monitor));
        // Per-file sync status is read from and reset against queue, cache and metadata state.
        // fileStatusChanged uses it for files and for their parent folders.
        this.syncstate = new BadgeFileStatusService(queue, callbacks, metadata, options);
        this.preferences = HostPreferencesFactory.get(bookmark);
    }

    /**
     * Order matters: history, metadata and monitor are opened, then the queue, before delegating,
     * so the mount is backed by open stores before any indexing or queued work begins. Indexers
     * start only when their preferences are enabled.
     */
    @Override
    public FilesystemCallbacks<String> open(final Path workdir, final Local mountpoint) throws BackgroundException {
        history.open();
        metadata.open(mountpoint);
        monitor.open();
        queue.open();
        super.open(workdir, mountpoint);
        // Mount point container always located at the root
        fileid.updateOrCreate(workdir);
        if(preferences.getBoolean("fs.sync.indexer.enable")) {
            log.debug("Start indexer for workdir {}", workdir);
            // Initial indexing pass at normal priority. Its cache callbacks signal the file
            // provider about changes, and the fail-fast wrappers reject competing operations on
            // the same file.
            scheduler.index(workdir,
                    new DefaultIndexerCallback(indexer, reload),
                    // Deferring concurrent transfer between fetching metadata (placeholder) and file read
                    new FailFastQueueReadSubmitter(read, metadata),
                    // Single callback rejecting other operations for same file to prevent file overwrites (atomic-save) with alias
                    new FailFastCacheCallbacks(new SignalingFileProviderChangeCallback(provider, callbacks),
                            metadata, queue),
                    reload, ThreadPool.Priority.norm);
        }
        if(preferences.getBoolean("fs.sync.cache.indexer.enable")) {
            log.debug("Start quota indexer for workdir {}", workdir);
            // Quota indexing with the NO_OP strategy walks the cache from the workdir at normal
            // priority.
            cleaner.index(workdir, LocalCacheQuotaStrategy.NO_OP, ThreadPool.Priority.norm);
        }
        // When the cache reports a result of true for the workdir's current attributes, the
        // workdir is invalidated, which also flags it as a placeholder if it is a directory.
        if(callbacks.setattr(workdir, workdir.attributes(), true)) {
            this.invalidate(workdir);
        }
        return this;
    }

    @Override
    public Future<Boolean> pause(final Filesystem.Pause cause) {
        log.debug("Pause with event {}", cause);
        // Briefly suspend the queue serve until execution of the current task is completed.
        indexer.pause(cause);
        return queue.pause(cause);
    }

    @Override
    public Future<Boolean> resume(final Filesystem.Resume cause) {
        // Resumes in the same order as pause, indexer first, and returns only the queue's future.
        log.debug("Resume with event {}", cause);
        indexer.resume(cause);
        return queue.resume(cause);
    }

    /**
     * Always reports integrated mode for this implementation.
     */
    public ConnectMode getMode() {
        return ConnectMode.integrated;
    }

    public Filesystem.State getMountStatus() {
        return status.getMountStatus();
    }

    @Override
    public FileOverlayIconService.Badge getBadge(Path file, FileStatusService.Status status) {
        return badge.getBadge(file, status);
    }

    @Override
    public SyncQueue getQueue() {
        return queue;
    }

    public SyncOperations getSyncOperations() {
        return sync;
    }

    @Override
    public DirectoryIndexer getIndexer() {
        return indexer;
    }

    @Override
    public FileHistory getHistory() {
        return history;
    }

    public MetadataService<Path> getMetadataService() {
        return metadata;
    }

    @Override
    public FileidMapper<String> getFileidMapper() {
        return fileid;
    }

    @Override
    public PathFilenameComposer getComposer() {
        return composer;
    }

    @Override
    public FileStatusService.Status reset(final Path file, final FileStatusService.Status status) {
        return syncstate.reset(file, status);
    }

    @Override
    public FileStatusService.Status getStatus(final Path file, final EnumSet<FileStatusService.Status.Flags> flags) {
        return syncstate.getStatus(file, flags);
    }

    /**
     * Returns a new alias listener on every call; it is not the instance handed to the blocking
     * queue in the constructor.
     */
    @Override
    public SyncQueue.Listener getListener() {
        return new FileidAliasSyncQueueListener(this, fileid);
    }

    @Override
    public CacheCallbacks getCacheCallbacks() {
        return callbacks;
    }

    /**
     * Producers (the quota cleaner and scheduler) stop before the queue and monitor close, and
     * metadata closes after them, so shutdown work can still record state. History is not closed
     * here.
     */
    @Override
    public void close() throws BackgroundException {
        log.debug("Shutdown local cache indexer {}", cleaner);
        cleaner.shutdown();
        log.debug("Shutdown scheduler {}", scheduler);
        scheduler.shutdown();
        log.debug("Close queue {}", queue);
        queue.close();
        log.debug("Close monitor {}", monitor);
        monitor.close();
        metadata.close();
        super.close();
    }

    /**
     * Invalidate cache of file provider
     *
     * @param workdir Path to invalidate
     */
    @Override
    public void invalidate(final Path workdir) {
        if(workdir.isDirectory()) {
            log.debug("Set placeholder flag for {}", workdir);
            metadata.write(workdir, MetadataStorage.Key.placeholder, new NSDictionary());
        }
        new SignalingFileProviderChangeCallback(provider, callbacks).invalidate(workdir);
    }

    @Override
    public void open(final Path file, final EnumSet<FilesystemCallbacks.Mode> flags, final Long allocate, final Application application) throws BackgroundException {
        log.debug("Open {} with size {}", file, allocate);
        // Update last access metadata
        metadata.write(file, MetadataStorage.Key.lastaccess, MetadataStorage.Key.lastaccess.toDictionary());
        if(flags.contains(FilesystemCallbacks.Mode.write)) {
            if(file.isFile()) {
                if(FilesystemFilenameBlacklist.lockinitiators.contains(file)) {
                    this.lock(file);
                }
            }
        }
    }

    /**
     * Always returns null. Whether the lock taken on open is released is decided by the caller
     * through releaseLock, and unlock itself logs and ignores release failures.
     */
    public TransferStatus close(final Path file, final FilesystemCallbacks.Mode flags, final Application application, final boolean releaseLock) throws BackgroundException {
        log.debug("Close {}", file);
        // Release lock acquired on open
        if(releaseLock) {
            this.unlock(file);
        }
        // Update last access
        metadata.write(file, MetadataStorage.Key.lastaccess, MetadataStorage.Key.lastaccess.toDictionary());
        return null;
    }

    @Override
    public FilesystemListProgressListener list(final Path directory, final FilesystemListProgressListener listener, final Filter<ch.cyberduck.core.Path> filter) throws BackgroundException {
        log.debug("Sync directory {} marked as placeholder with listener {}", directory, listener);
        return super.list(directory, listener, filter);
    }

    @Override
    public Map<Path, Path> rename(final Path file, final Path target) throws BackgroundException {
        final FileStatusService.Status status = this.getStatus(file);
        final String lockId = this.getLock(file);
        final NSDictionary previous = metadata.read(target, MetadataStorage.Key.metadata);
        fileid.swap(file, target);
        if(previous != null) {
            log.warn("Apply previous metadata {} of {} to {}", previous, target, file);
            metadata.write(target, MetadataStorage.Key.metadata, previous);
        }
        else {
            metadata.delete(target, MetadataStorage.Key.metadata);
        }
        // Both paths are resolved through the mount before being handed to sync together with the
        // captured lock id and status.
        sync.rename(mount.resolve(file), mount.resolve(target), file, target, lockId, status);
        // Always returns exactly one mapping, from the source to the target.
        return Collections.singletonMap(file, target);
    }

    @Override
    public Set<Path> delete(final Path file, final boolean recursive) throws BackgroundException {
        log.debug("Delete {}", file);
        final FileStatusService.Status status = this.getStatus(file);
        final String lockId = this.getLock(file);
        sync.delete(mount.resolve(file), file, lockId, status);
        fileid.remove(file);
        // Only lock-owner names are tracked in owners, so only those need removing.
        if(FilesystemFilenameBlacklist.lockowner.contains(file)) {
            owners.remove(new FilesystemCacheReference(file, bookmark.getProtocol().getCaseSensitivity()));
        }
        return Collections.singleton(file);
    }

    @Override
    public String touch(final Path template) {
        log.debug("Touch {}", template);
        final String itemIdentifier = fileid.updateOrCreate(template);
        if(FilesystemFilenameBlacklist.lockowner.contains(template)) {
            owners.add(new FilesystemCacheReference(template, bookmark.getProtocol().getCaseSensitivity()));
        }
        return itemIdentifier;
    }

    @Override
    public String mkdir(final Path template) throws BackgroundException {
        log.debug("Create directory {}", template);
        final String itemIdentifier = fileid.updateOrCreate(template);
        sync.mkdir(mount.resolve(template), template);
        return itemIdentifier;
    }

    @Override
    public String symlink(final Path template, final Path target) throws BackgroundException {
        log.debug("Symlink {} to {}", template, target);
        template.setSymlinkTarget(target);
        final String itemIdentifier = fileid.updateOrCreate(template);
        sync.symlink(mount.resolve(template), mount.resolve(target), template, target);
        return itemIdentifier;
    }

    @Override
    public boolean setattr(final Path file, final Long ctime, final Long mtime, final Long atime) throws BackgroundException {
        if(preferences.getBoolean("fs.setattr.mtime")) {
            log.debug("Update timestamps for {} ({},{},{})", file, ctime, mtime, atime);
            if(ctime != null) {
                log.debug("Set creation date {} for {}", ctime, file);
                metadata.write(file, MetadataStorage.Key.creationdate, MetadataStorage.Key.creationdate.toDictionary(ctime));
            }
            if(mtime != null) {
                log.debug("Set modification date {} for {}", mtime, file);
                metadata.write(file, MetadataStorage.Key.modificationdate, MetadataStorage.Key.modificationdate.toDictionary(mtime));
            }
        }
        try {
            sync.timestamp(mount.resolve(file), file, ctime, mtime, atime);
            return true;
        }
        catch(SyncOperationCanceledException e) {
            return false;
        }
    }

    @Override
    public boolean setattr(final Path file, final Permission permission) throws BackgroundException {
        if(preferences.getBoolean("fs.setattr.chmod")) {
            log.debug("Update permissions for {} ({})", file, permission);
            if(!Permission.EMPTY.equals(permission)) {
                log.debug("Set permission {} for {}", permission, file);
                metadata.write(file, MetadataStorage.Key.permission, MetadataStorage.Key.permission.toDictionary(permission));
            }
        }
        try {
            sync.chmod(mount.resolve(file), file, permission);
            return true;
        }
        catch(SyncOperationCanceledException e) {
            return false;
        }
    }

    @Override
    public String lock(final Path file) throws BackgroundException {
        log.debug("Lock {}", file);
        // Check if already locked
        final String existingLockId = this.getLock(file);
        if(existingLockId != null) {
            log.warn("File {} is already locked with id {}", file, existingLockId);
            return existingLockId;
        }
        if(reachability.getStatus(file).getState() == FileStatusService.SyncState.local) {
            log.warn("Skip obtaining lock for file {} with offline reachability", file);
            return null;
        }
        try {
            // The worker runs on the session pool and receives the shared owners set.
            final String lockId = pool.await(new FilesystemLockWorker(this.owners, file));
            if(lockId == null) {
                return null;
            }
            log.info("Locked file {} with id {}", file, lockId);
            final NSDictionary dict = new NSDictionary();
            dict.put(MetadataStorage.Key.lockid.name(), lockId);
            metadata.write(file, MetadataStorage.Key.lockid, dict);
            return lockId;
        }
        catch(LockedException e) {
            log.warn("File {} is locked on server", file);
            try {
                // The online flag routes getattr to the proxy, bypassing the cache.
                final PathAttributes remote = this.getattr(file, FilesystemCallbacks.Flags.online);
                log.debug("Update attributes in cache for {} with {}", file, remote);
                callbacks.setattr(file, remote, false);
            }
            catch(BackgroundException ex) {
                log.warn("Failure {} updating attributes for {}", ex, file);
            }
            throw e;
        }
        catch(BackgroundException e) {
            log.warn("Ignore failure {} trying to obtain lock for {}", e, file);
            return null;
        }
    }

    /**
     * Without a stored lock id, nothing is done. Offline files have the unlock queued through sync
     * and keep their lockid metadata. Online unlocks run on the pool, and the metadata entry is
     * removed only when the worker returns an id; failures are logged and ignored.
     */
    public void unlock(final Path file) throws BackgroundException {
        log.debug("Unlock {}", file);
        final String existingLockId = this.getLock(file);
        if(existingLockId == null) {
            log.warn("No lock for {} found in metadata. Skip unlocking.", file);
        }
        else {
            if(reachability.getStatus(file).getState() == FileStatusService.SyncState.local) {
                try {
                    log.warn("Queue unlocking file {} with offline reachability", file);
                    sync.unlock(mount.resolve(file), file, existingLockId);
                }
                catch(SyncOperationCanceledException unsupported) {
                    log.warn("Skip releasing lock for file {} with offline reachability and unsupported server side locking", file);
                }
                return;
            }
            try {
                // The find callback maps any lookup failure in the cache to false, so the worker
                // sees absence instead of an exception.
                final String lockId = pool.await(new FilesystemUnlockWorker(new FilesystemUnlockWorker.Find() {
                    public boolean find(final Path file) {
                        try {
                            callbacks.find(file);
                            return true;
                        }
                        catch(BackgroundException e) {
                            return false;
                        }
                    }
                }, owners, file, existingLockId));
                if(lockId != null) {
                    log.info("Unlocked file {} with id {}", file, lockId);
                    metadata.delete(file, MetadataStorage.Key.lockid);
                }
            }
            catch(BackgroundException e) {
                log.warn("Ignore failure {} trying to release lock for {}", e, file);
            }
        }
    }

    @Override
    public String getLock(final Path file) {
        return new MetadataLockQueueCallback(metadata).getLock(file);
    }

    @Override
    public Path find(final Path directory, final String filename, final FilesystemCallbacks.Flags flags) throws BackgroundException {
        // Find in resolved working directory
        for(final TransferItem item : callbacks.list(directory)) {
            if(StringUtils.equals(item.remote.getName(), filename)) {
                return item.remote;
            }
        }
        if(flags == FilesystemCallbacks.Flags.offline) {
            // Not found in cache
            throw new NotfoundException(filename);
        }
        return super.find(directory, filename, flags);
    }

    @Override
    public PathAttributes getattr(final Path file, final FilesystemCallbacks.Flags flags) throws BackgroundException {
        switch(flags) {
            case online:
                return super.getattr(file, flags);
            default:
                return callbacks.getattr(file);
        }
    }

    @Override
    public void read(final Path file, final Local local, final Application application, final StreamProgress progress, final StreamCancelation cancel, final StreamListener listener) throws BackgroundException {
        log.debug("Read {} with status {}", file, progress);
        sync.read(Collections.singletonList(new TransferItem(file, local)),
                new StreamProgressDiscardCallback(file, progress),
                new BytecountProgressCallback(Operation.read, new BytecountStreamListener(listener)),
                new StreamProgressErrorCallback(progress), cancel);
    }

    @Override
    public void write(final Path template, final Local local, final Application application, final StreamProgress progress, final StreamCancelation cancel, final StreamListener listener) throws BackgroundException {
        log.debug("Write {} with status {}", template, progress);
        sync.write(Collections.singletonList(new TransferItem(template, local)),
                new StreamProgressDiscardCallback(template, progress),
                new BytecountProgressCallback(Operation.write, new BytecountStreamListener(listener)),
                new StreamProgressErrorCallback(progress),
                QueueCallbacks.DISABLED,
                cancel, application);
    }

    @Override
    public Path reverse(final String itemIdentifier) throws BackgroundException {
        final Path file = fileid.reverse(itemIdentifier);
        log.debug("Resolved {} for item identifier {}", file, itemIdentifier);
        return file.withAttributes(this.getattr(file));
    }

    @Override
    public void fileStatusChanged(Set<Path> files, Operation operation, FileStatusService.Status status) {
        final Set<Path> directories = new LinkedHashSet<>();
        final Path workdir = this.getWorkdir();
        for(Path file : files) {
            syncstate.reset(file, status);
            Path directory = file.getParent();
            FileStatusService.Status current = status;
            // The body runs once before the loop condition, so the immediate parent is always
            // processed even when it lies outside the workdir.
            do {
                final FileStatusService.Status previous;
                switch(current.getState()) {
                    case error:
                    case inprogress:
                        previous = syncstate.reset(directory, current);
                        break;
                    default:
                        // Do not propagate incremental changes
                        // to parent folder status unless failed or in progress
                        current = new FileStatusService.Status(FileStatusService.SyncState.unknown);
                        syncstate.reset(directory, current);
                        previous = null;
                        break;
                }
                // A match can only occur in the error or in-progress branch, because the default
                // branch sets previous to null.
                if(current.equals(previous)) {
                    // Skip updating parent status
                    log.debug("Skip badge refresh with unchanged status {} (previous {}) for folder {} after operation {}",
                            current, previous, directory, operation);
                    break;
                }
                directories.add(directory);
                // Propagate to parent folders if enabled
                if(preferences.getBoolean("nativity.badge.parent.refresh") && !directory.isRoot()) {
                    directory = directory.getParent();
                }
                else {
                    break;
                }
                // Continue while within working directory
            }
            // The walk continues while the folder is a child of the workdir or is the workdir
            // itself.
            while(
                new FilesystemCacheReference(directory, bookmark).isChild(new FilesystemCacheReference(workdir, bookmark))
                    || new FilesystemCacheReference(directory, bookmark).test(workdir)
            );
        }
        // Only write, read and purge invalidate the collected folders' badges, and the provider is
        // signaled once per batch, only when at least one folder was collected.
        switch(operation) {
            case write:
            case read:
            case purge:
                for(Path directory : directories) {
                    log.debug("Notify change for folder {} after operation {}", directory, operation);
                    callbacks.invalidate(directory, ReloadService.Change.badge);
                }
                if(!directories.isEmpty()) {
                    new FileProviderReloadService(provider).signal();
                }
                break;
        }
        // The listener is refreshed with the whole queue's status after every batch, whatever the
        // operation.
        listener.refresh(queue.getStatus());
    }

    /**
     * Forwards queue status unchanged to the background status listener.
     */
    public void queueStatusChanged(SyncQueue.Status status) {
        listener.refresh(status);
    }

    /**
     * Forwards transfer progress unchanged to the background status listener.
     */
    public void transferStatusChanged(TransferProgress progress) {
        listener.refresh(progress);
    }

    /**
     * Forwards indexer status unchanged to the background status listener.
     */
    public void indexerStatusChanged(DirectoryIndexer.Status status) {
        listener.refresh(status);
    }

    @Override
    public void monitor(final Path directory, final boolean enable) {
        if(preferences.getBoolean("fs.monitor.enable")) {
            if(enable) {
                log.debug("Monitor folder {}", directory);
                final SerializableOperation operation = new SerializableOperation(Operation.list, mount.resolve(directory), directory);
                switch(this.getStatus(directory).getState()) {
                    case placeholder:
                        monitor.submit(new FilesystemCacheReference(directory, bookmark), operation, System.currentTimeMillis(),
                                preferences.getLong("fs.monitor.delay.ms"), true);
                        break;
                    default:
                        monitor.submit(new FilesystemCacheReference(directory, bookmark), operation);
                }
            }
            else {
                log.debug("Remove monitor for folder {}", directory);
                monitor.remove(new FilesystemCacheReference(directory, bookmark));
            }
        }
    }

    /**
     * Marks the stream progress complete when the queued operations for the file are discarded.
     */
    private static final class StreamProgressDiscardCallback implements QueueDiscardCallback {
        private final Path file;
        private final StreamProgress status;

        public StreamProgressDiscardCallback(final Path file, final StreamProgress status) {
            this.file = file;
            this.status = status;
        }

        public void operationDiscarded(final SerializableOperation... operations) {
            for(SerializableOperation o : operations) {
                // Ignore callback for successful restore or other original operation
                if(!new SimplePathPredicate(o.getRemote()).test(file)) {
                    log.warn("Skip callback for {}", o);
                    return;
                }
            }
            status.setComplete();
        }
    }

    /**
     * Bytecount progress delegate
     */
    private static class BytecountProgressCallback implements QueueProgressCallback {
        private final Operation operation;
        private final BytecountStreamListener bytecount;

        public BytecountProgressCallback(final Operation operation, final BytecountStreamListener bytecount) {
            this.operation = operation;
            this.bytecount = bytecount;
        }

        public void operationProgressed(final TransferProgress progress) {
            // Operations other than read and write produce no byte-count update.
            switch(operation) {
                case read:
                    // Make transfer progress count
                    bytecount.recv(progress.getTransferred() - bytecount.getRecv());
                    break;
                case write:
                    bytecount.sent(progress.getTransferred() - bytecount.getSent());
                    break;
            }
        }
    }

    /**
     * Sets the failure on the stream progress when the operation fails.
     */
    private static final class StreamProgressErrorCallback implements QueueErrorCallback {
        private final StreamProgress progress;

        public StreamProgressErrorCallback(final StreamProgress progress) {
            this.progress = progress;
        }

        /**
         * Any failed operation sets the failure on the stream, without checking which file it
         * concerns.
         */
        public void operationFailed(SerializableOperation operation, BackgroundException e) {
            progress.setFailure(e);
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FileProviderFilesystemOperations{");
        sb.append("manager=").append(provider);
        sb.append('}');
        return sb.toString();
    }
}
