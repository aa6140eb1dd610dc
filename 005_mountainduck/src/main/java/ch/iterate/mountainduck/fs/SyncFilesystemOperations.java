/*
 * Routes filesystem callbacks either to a wrapped remote operations object or to an on-disk cache,
 * choosing the path for each call from a chained file status. The constructor assembles a metadata
 * store, the cache, a sync queue and a stack of SyncOperations decorators. Changes applied to the
 * cache are then handed to that stack, which ends in the queue for later execution against the
 * server. Reads of placeholder files go through the proxy's MarkerBuffer, and a complete buffer is
 * materialized into the cache. Queue, indexer and transfer events are turned into badge refreshes,
 * serialized by one ReentrantLock. open(Path, Local) must run before use, and close() tears the
 * parts down in a fixed order.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Controller;
import ch.cyberduck.core.Filter;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.PathNormalizer;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.LocalAccessDeniedException;
import ch.cyberduck.core.exception.LockedException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.features.Delete;
import ch.cyberduck.core.features.Quota;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.nio.LocalProtocol;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.preferences.PreferencesReader;
import ch.cyberduck.core.synchronization.ComparisonService;
import ch.cyberduck.core.threading.AlertCallback;
import ch.cyberduck.core.threading.ThreadPool;
import ch.cyberduck.core.transfer.TransferProgress;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.iterate.mountainduck.fs.badge.DefaultFileOverlayIconService;
import ch.iterate.mountainduck.fs.badge.FileOverlayIconService;
import ch.iterate.mountainduck.fs.buffer.MarkerBuffer;
import ch.iterate.mountainduck.indexer.DirectoryIndexer;
import ch.iterate.mountainduck.service.DirectoryGenerationsReloadService;
import ch.iterate.mountainduck.service.DisabledReloadService;
import ch.iterate.mountainduck.service.DiskUsageService;
import ch.iterate.mountainduck.service.DiskUsageServiceFactory;
import ch.iterate.mountainduck.service.FileBadgeService;
import ch.iterate.mountainduck.service.FilesystemOperationsReachability;
import ch.iterate.mountainduck.service.LocalAliasResolverFactory;
import ch.iterate.mountainduck.service.LocalCacheAliasResolver;
import ch.iterate.mountainduck.service.ReloadService;
import ch.iterate.mountainduck.sync.BlockingExecutorSyncOperations;
import ch.iterate.mountainduck.sync.CommonSyncOperations;
import ch.iterate.mountainduck.sync.ContainerLocationSyncOperations;
import ch.iterate.mountainduck.sync.FeatureAwareSyncOperations;
import ch.iterate.mountainduck.sync.IgnoreCanceledSyncOperations;
import ch.iterate.mountainduck.sync.LocalAliasResolveSyncOperations;
import ch.iterate.mountainduck.sync.LockingSyncOperations;
import ch.iterate.mountainduck.sync.LoggingSyncOperations;
import ch.iterate.mountainduck.sync.MetadataResolveSyncOperations;
import ch.iterate.mountainduck.sync.PlaceholderStatusSyncOperations;
import ch.iterate.mountainduck.sync.QueuingSyncOperations;
import ch.iterate.mountainduck.sync.SyncOperations;
import ch.iterate.mountainduck.sync.TemporaryExcludeSyncOperations;
import ch.iterate.mountainduck.sync.cache.CacheCallbacks;
import ch.iterate.mountainduck.sync.cache.DefaultCacheFindCallback;
import ch.iterate.mountainduck.sync.cache.DefaultLocalCacheCallbacks;
import ch.iterate.mountainduck.sync.cache.FailFastCacheCallbacks;
import ch.iterate.mountainduck.sync.cache.FileHistoryCacheCallbacks;
import ch.iterate.mountainduck.sync.cache.LocalCache;
import ch.iterate.mountainduck.sync.cache.LocalCacheFactory;
import ch.iterate.mountainduck.sync.cache.LocalCacheIndexer;
import ch.iterate.mountainduck.sync.cache.LoggingCacheCallbacks;
import ch.iterate.mountainduck.sync.cache.ReloadServiceCacheCallbacks;
import ch.iterate.mountainduck.sync.conflict.MetadataConflictResolutionStrategy;
import ch.iterate.mountainduck.sync.history.FileHistory;
import ch.iterate.mountainduck.sync.history.FileHistoryFactory;
import ch.iterate.mountainduck.sync.indexer.BlockingDirectoryIndexer;
import ch.iterate.mountainduck.sync.indexer.LockingDirectoryIndexer;
import ch.iterate.mountainduck.sync.indexer.ReschedulingDirectoryIndexer;
import ch.iterate.mountainduck.sync.indexer.ThreadedDirectoryIndexer;
import ch.iterate.mountainduck.sync.lock.PathLock;
import ch.iterate.mountainduck.sync.metadata.CachingMetadataService;
import ch.iterate.mountainduck.sync.metadata.DefaultMetadataService;
import ch.iterate.mountainduck.sync.metadata.ErrorListMetadataService;
import ch.iterate.mountainduck.sync.metadata.LocalCacheAliasResolverMetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;
import ch.iterate.mountainduck.sync.metadata.MetadataStorageFactory;
import ch.iterate.mountainduck.sync.metadata.ThreadedMetadataService;
import ch.iterate.mountainduck.sync.option.SelectiveSyncOption;
import ch.iterate.mountainduck.sync.option.SyncOption;
import ch.iterate.mountainduck.sync.queue.DefaultIndexerCallback;
import ch.iterate.mountainduck.sync.queue.DefaultQueueReadSubmitter;
import ch.iterate.mountainduck.sync.queue.FailFastQueueReadSubmitter;
import ch.iterate.mountainduck.sync.queue.LocalOperationAliasResolver;
import ch.iterate.mountainduck.sync.queue.Operation;
import ch.iterate.mountainduck.sync.queue.SerializableOperation;
import ch.iterate.mountainduck.sync.queue.SyncOperationCanceledException;
import ch.iterate.mountainduck.sync.queue.SyncQueue;
import ch.iterate.mountainduck.sync.queue.SyncQueueFactory;
import ch.iterate.mountainduck.sync.quota.BlockingLocalCacheQuotaIndexer;
import ch.iterate.mountainduck.sync.quota.LocalCacheQuotaStrategy;
import ch.iterate.mountainduck.sync.quota.RecursiveLocalCacheIndexer;
import ch.iterate.mountainduck.sync.quota.ReschedulingLocalCacheQuotaIndexer;
import ch.iterate.mountainduck.sync.quota.ThreadedLocalCacheIndexer;
import ch.iterate.mountainduck.sync.status.BadgeFileStatusService;
import ch.iterate.mountainduck.sync.status.ChainedFileStatusService;
import ch.iterate.mountainduck.sync.status.DeleteInProgressStatusService;
import ch.iterate.mountainduck.sync.status.DirectoryIndexStatusService;
import ch.iterate.mountainduck.sync.status.LocalCacheStatusService;
import ch.iterate.mountainduck.sync.status.MetadataDirectoryIndexStatusService;
import ch.iterate.mountainduck.sync.status.PlaceholderStatusService;
import ch.iterate.mountainduck.sync.status.RenameInProgressStatusService;
import ch.iterate.mountainduck.sync.status.StaticStatusService;
import ch.iterate.mountainduck.sync.status.SyncQueueStatusService;
import ch.iterate.mountainduck.sync.status.WriteInProgressStatusService;

import com.dd.plist.NSDictionary;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Generic in the inode type of the wrapped operations. It is passed as listener to its own queue
 * and indexers, so badge updates arrive through the callback methods below.
 */
public class SyncFilesystemOperations<Inode> extends ProxyFilesystemOperations<Inode> implements SyncQueue.Listener,
    DirectoryIndexer.Listener {
    private static final Logger log = LogManager.getLogger(SyncFilesystemOperations.class.getName());

    /**
     * Host preferences looked up from the proxy's host; the feature toggles, buffer settings and
     * cache expiry read below come from here.
     */
    private final PreferencesReader preferences;

    /**
     * Persistent queue of pending server operations. SyncOperations calls reach it through
     * QueuingSyncOperations, and its status feeds badges and the mount state.
     */
    private final SyncQueue queue;
    /**
     * Outer end of the SyncOperations decorator stack; the mutating callbacks hand their changes
     * to it after updating the cache.
     */
    private final SyncOperations sync;

    /**
     * On-disk cache mirroring the remote tree; it serves requests whose status is not remote.
     */
    private final LocalCache<Inode> local;
    /**
     * Status source for badges, built from the queue, cache lookups, metadata and the selective
     * sync option; reset() returns the status stored before.
     */
    private final FileStatusService badgeStatusService;
    /**
     * Reads from metadata when a directory was last indexed; list() passes that time to the
     * delayed indexer submitter.
     */
    private final DirectoryIndexStatusService directoryStatus;

    /**
     * Path-keyed metadata holding markers such as placeholder, lockid, write_pendingclose,
     * setattr, quota and timestamp, resolved through cache aliases.
     */
    private final MetadataService<Path> metadata;

    /**
     * Change history kept in the sync queue's directory for this bookmark.
     */
    private final FileHistory history;

    /**
     * Status chains that pick the code path: createSwitch for new entries and locks, writeSwitch
     * for modifications, readSwitch for reads and lookups, listSwitch for directory listings. A
     * remote state sends the call to the proxy.
     */
    private final FileStatusService createSwitch;
    private final FileStatusService writeSwitch;
    /**
     * readSwitch and listSwitch consult reachability before the cache status.
     */
    private final FileStatusService readSwitch;
    private final FileStatusService listSwitch;

    /**
     * Maps paths to inodes and back; used by reverse() and the filename composer.
     */
    private final FileidMapper<Inode> fileid;
    /**
     * Directory generation counters, handed to the indexer and to the reload service wrapper.
     */
    private final FilesystemDirectoryGenerations generations;

    /**
     * Server reachability per path; a local state is treated as offline by lock() and unlock(),
     * and an unknown state makes list() and find() rethrow sync failures.
     */
    private final FilesystemOperationsReachability reachability;

    /**
     * Indexer used for listing callbacks and pause/resume; the scheduler wraps it and is what
     * open() starts and close() stops.
     */
    private final DirectoryIndexer directoryIndexer;
    private final DirectoryIndexer directoryIndexerScheduler;
    /**
     * Quota indexer over the cache, started by open() when enabled and shut down in close().
     */
    private final LocalCacheIndexer localCacheIndexerScheduler;

    private final Controller controller;
    private final Host bookmark;
    /**
     * Receives badge refresh maps keyed by local mount path, together with queue or indexer
     * status.
     */
    private final FileBadgeService badge;

    /**
     * Shows errors to the user from read() and write() when fs.sync.notification.error is set.
     */
    private final AlertCallback alert = new NotificationServiceAlertCallback();

    /**
     * Selective sync option shared by the badge status, overlay, indexers and list listener.
     */
    private final SyncOption options;

    /**
     * Delayed submitters keyed by cache reference: the queue one carries write operations from
     * write() and is cleared for a file in close(); the indexer one carries list operations from
     * list() and monitor().
     */
    private final DelayedSubmitter<FilesystemCacheReference, SerializableOperation> delayedQueueSubmitter;
    private final DelayedSubmitter<FilesystemCacheReference, SerializableOperation> delayedIndexerSubmitter;

    /**
     * Measures free space on the tmp.dir volume, used as the read buffer limit in open().
     */
    private final DiskUsageService diskUsageService = DiskUsageServiceFactory.get();

    /**
     * Lock-owner files created through touch(), added with the protocol's case sensitivity and
     * removed in delete(); passed to the lock and unlock workers.
     */
    private final Set<FilesystemCacheReference> owners = ConcurrentHashMap.newKeySet();

    /**
     * Session pool of the proxy; runs lock workers, supplies the Delete and ComparisonService
     * features, and is shut down in close().
     */
    private final FilesystemSessionPool pool;
    /**
     * Wrapped operations that talk to the server; they also hand out the per-file read buffers
     * through buffer().
     */
    private final FilesystemOperations<Inode> proxy;

    /**
     * Builds a child path from directory and filename using the inode mapper; find() uses it to
     * recognize the mountpoint.
     */
    private final PathFilenameComposer composer;

    /**
     * Cache callbacks (materialize, find, setattr, delete) layered with file history and logging.
     */
    private final CacheCallbacks callbacks;

    /**
     * Serializes the four listener callbacks so badge refreshes do not interleave. Inside the
     * constructor the name lock means the PathLock parameter instead of this field.
     */
    private final Lock lock = new ReentrantLock();
    /**
     * Blocking view of the constructor's PathLock, held per directory while sync() runs a server
     * listing.
     */
    private final PathLock<Boolean> directorylock;

    /**
     * Computes overlay badges from queue and selective sync state.
     */
    private final DefaultFileOverlayIconService overlay;

    /**
     * Filenames treated as temporary; their timestamp and permission changes stay in the cache,
     * and their writes skip delayed submission.
     */
    private final FilesystemFilenameBlacklist temporary;

    /**
     * Derives the mount state from the queue.
     */
    private final SyncQueueMountStatus status;

    /**
     * Builds the parts from the inside out: metadata store, cache and alias resolver first, then
     * cache callbacks, the queue with its executor stack, the SyncOperations stack in front of the
     * queue, and last the indexers, status chains and submitters. Each part takes ones built
     * before it, so the order cannot be swapped. This object is passed into several parts as
     * listener or mount resolver before construction ends.
     */
    public SyncFilesystemOperations(final FilesystemOperations<Inode> proxy,
                                    final Controller controller,
                                    final Host bookmark,
                                    final FileidMapper<Inode> fileid,
                                    final FilesystemDirectoryGenerations generations,
                                    final FileBadgeService badge,
                                    final ReloadService reload,
                                    final PathLock<Boolean> lock,
                                    final FilesystemOperationsReachability reachability) {
        super(proxy);
        this.controller = controller;
        this.bookmark = bookmark;
        this.proxy = proxy;
        this.fileid = fileid;
        this.pool = proxy.getPool();
        this.directorylock = lock.blocking();
        this.generations = generations;

        // Extended attribute store for cache files, wrapped first in a threaded and then in a
        // caching layer.
        final MetadataService<Local> xattr = new CachingMetadataService(new ThreadedMetadataService(new DefaultMetadataService(MetadataStorageFactory.get())));
        final Local directory = LocalCache.directory(bookmark);

        // Cache rooted in the bookmark's cache directory, using the inode mapper and the
        // unresolved xattr store.
        this.local = LocalCacheFactory.get(controller, bookmark, directory, fileid, xattr);
        // Combines the cache with the platform alias resolver for the same directory; shared by
        // metadata, callbacks, sync operations and the queue.
        final LocalCacheAliasResolver alias = new LocalCacheAliasResolver(local, LocalAliasResolverFactory.get(directory));

        // Path-keyed metadata: lookups go through alias resolution over the xattr store, and
        // ErrorListMetadataService is the outer layer.
        this.metadata = new ErrorListMetadataService(new LocalCacheAliasResolverMetadataService(
            xattr,
            alias));

        this.badge = badge;

        this.history = FileHistoryFactory.get(SyncQueue.directory(bookmark));

        // Temporary filename matcher chaining the built-in temporary list with regex patterns from
        // the bookmark property fs.filenames.temporary.host.regexp.
        this.temporary = new FilesystemFilenameBlacklistChain(FilesystemFilenameBlacklist.temporary,
            new RegexFilesystemFilenameBlacklist(PreferencesReader.toList(bookmark.getProperty("fs.filenames.temporary.host.regexp")))
        );

        // DefaultLocalCacheCallbacks does the cache work, FileHistoryCacheCallbacks records
        // changes in history, LoggingCacheCallbacks logs; this object is passed twice into the
        // innermost layer.
        this.callbacks = new LoggingCacheCallbacks(
            new FileHistoryCacheCallbacks(
                new DefaultLocalCacheCallbacks(local,
                    metadata,
                    alias,
                    this, this),
                bookmark, history,
                metadata, new FilesystemMountResolver(this))
        );

        // Queue whose executor is BlockingExecutorSyncOperations under LockingSyncOperations,
        // alias resolution and logging. Its own cache callbacks are wrapped with
        // DirectoryGenerationsReloadService over the given reload service.
        this.queue = SyncQueueFactory.get(
            new LoggingSyncOperations(
                new LocalAliasResolveSyncOperations(
                    new LockingSyncOperations(
                        new BlockingExecutorSyncOperations(
                            controller,
                            pool,
                            metadata,
                            callbacks,
                            new FilesystemMountResolver(this), this
                        ),
                        lock,
                        metadata,
                        callbacks
                    ),
                    alias)),
            pool,
            metadata,
            history,
            new ReloadServiceCacheCallbacks(
                callbacks,
                new FilesystemMountResolver(this),
                new DirectoryGenerationsReloadService(generations, reload)
            ),
            new FilesystemMountResolver(this),
            reachability,
            this
        );
        // Front stack used by the callbacks. A call passes from outside inward through the
        // ContainerLocation, IgnoreCanceled, Common, FeatureAware, PlaceholderStatus,
        // TemporaryExclude and MetadataResolve layers before QueuingSyncOperations puts it into
        // the queue.
        this.sync = new LoggingSyncOperations(
            new ContainerLocationSyncOperations(
                controller,
                new IgnoreCanceledSyncOperations(
                    new CommonSyncOperations(
                        new FeatureAwareSyncOperations(
                            new PlaceholderStatusSyncOperations(
                                new TemporaryExcludeSyncOperations(
                                    new MetadataResolveSyncOperations(
                                        new QueuingSyncOperations(queue, metadata, new LocalOperationAliasResolver(alias)),
                                        metadata
                                    ),
                                    bookmark,
                                    metadata,
                                    temporary
                                ),
                                metadata,
                                this),
                            pool,
                            this),
                        callbacks, metadata, temporary, this)),
                pool
            )
        );

        this.options = new SelectiveSyncOption(this, metadata);

        this.badgeStatusService = new BadgeFileStatusService(queue,
            new DefaultCacheFindCallback(local), metadata, options);

        // The blocking indexer does the directory work and is wrapped by a locking and then a
        // threaded layer; status changes are reported to this object.
        this.directoryIndexer =
            new ThreadedDirectoryIndexer(
                new LockingDirectoryIndexer(new BlockingDirectoryIndexer(controller,
                    options, pool,
                    generations,
                    metadata,
                    new FilesystemMountResolver(this), this,
                    sync,
                    new PlaceholderStatusService(metadata, this),
                    reachability,
                    lock
                ), lock)).withListener(this);

        // Rescheduling wrapper that open() uses to start indexing and close() shuts down; it also
        // reports to this object.
        this.directoryIndexerScheduler = new ReschedulingDirectoryIndexer(directoryIndexer)
            .withListener(this);

        // Blocking quota work wrapped in threaded, recursive and rescheduling layers.
        this.localCacheIndexerScheduler =
            new ReschedulingLocalCacheQuotaIndexer(
                new RecursiveLocalCacheIndexer(
                    new ThreadedLocalCacheIndexer(
                        new BlockingLocalCacheQuotaIndexer(bookmark,
                            options,
                            queue,
                            metadata,
                            callbacks,
                            new FilesystemMountResolver(this),
                            sync
                        ))), metadata);

        // Its only member is a static service holding the synced state, so create paths that
        // switch on it take the cache branch.
        this.createSwitch = new ChainedFileStatusService(
            new StaticStatusService(new FileStatusService.Status(FileStatusService.SyncState.synced))
        );

        // Cache status first, with a static synced state as the last member.
        this.writeSwitch = new ChainedFileStatusService(
            new LocalCacheStatusService(new DefaultCacheFindCallback(local), metadata),
            new StaticStatusService(new FileStatusService.Status(FileStatusService.SyncState.synced))
        );

        this.reachability = reachability;

        // Reachability, then cache status, then a static remote state as the last member.
        this.readSwitch = new ChainedFileStatusService(
            reachability,
            new LocalCacheStatusService(new DefaultCacheFindCallback(local), metadata),
            new StaticStatusService(new FileStatusService.Status(FileStatusService.SyncState.remote))
        );

        // Same composition as readSwitch, kept as a separate instance for list().
        this.listSwitch = new ChainedFileStatusService(
            reachability,
            new LocalCacheStatusService(new DefaultCacheFindCallback(local), metadata),
            new StaticStatusService(new FileStatusService.Status(FileStatusService.SyncState.remote))
        );

        this.delayedQueueSubmitter = new DelayedQueueSubmitter(bookmark, metadata, sync);

        this.directoryStatus = new MetadataDirectoryIndexStatusService(metadata);
        // Uses fail-fast read submission and cache callbacks, with an indexer callback that runs
        // list actions against the given reload service.
        this.delayedIndexerSubmitter = new DelayedIndexerSubmitter(this,
            new FailFastQueueReadSubmitter(new DefaultQueueReadSubmitter(sync), metadata),
            new FailFastCacheCallbacks(this.callbacks, metadata, this.queue),
            directoryStatus,
            new DefaultIndexerCallback(directoryIndexer, reload, DirectoryIndexer.Action.list));

        this.composer = new InodeFilenameComposer(fileid);
        this.overlay = new DefaultFileOverlayIconService(queue, options);
        // Preferences are taken from the proxy's host, not looked up from bookmark.
        this.preferences = HostPreferencesFactory.get(proxy.getHost());
        this.status = new SyncQueueMountStatus(queue);
    }

    /**
     * Reports this layer as selective mode.
     */
    public ConnectMode getMode() {
        return ConnectMode.selective;
    }

    public LocalCache<?> getLocalCache() {
        return local;
    }

    public DirectoryIndexer getIndexer() {
        return directoryIndexer;
    }

    public FilesystemDirectoryGenerations getGenerations() {
        return generations;
    }

    @Override
    public FilesystemSessionPool getPool() {
        return pool;
    }

    public FileHistory getHistory() {
        return history;
    }

    @Override
    public MetadataService<Path> getMetadataService() {
        return metadata;
    }

    public SyncQueue getQueue() {
        return queue;
    }

    public SyncOperations getSyncOperations() {
        return sync;
    }

    /**
     * Returns this object, which is the queue listener.
     */
    public SyncQueue.Listener getListener() {
        return this;
    }

    /**
     * Opens parts in dependency order: proxy, both submitters, metadata store on the cache
     * directory, history, cache, then the queue after the root attributes are copied into the
     * cache. Background directory and quota indexing start from workdir only when their
     * preferences are on. Returns this object.
     */
    @Override
    public FilesystemOperations<Inode> open(final Path workdir, final Local mountpoint) throws BackgroundException {
        proxy.open(workdir, mountpoint);
        this.delayedQueueSubmitter.open();
        this.delayedIndexerSubmitter.open();
        this.metadata.open(local.getDirectory());
        this.history.open();
        this.local.open(workdir, mountpoint);
        // Set base path attributes
        local.setattr(workdir, workdir.attributes());
        this.queue.open();
        // Initial indexing uses DisabledReloadService in both places, unlike the delayed indexer
        // submitter built in the constructor.
        if(preferences.getBoolean("fs.sync.indexer.enable")) {
            log.debug("Start indexer for workdir {}", workdir);
            directoryIndexerScheduler.index(workdir,
                new DefaultIndexerCallback(directoryIndexer,
                    new DisabledReloadService()),
                new FailFastQueueReadSubmitter(new DefaultQueueReadSubmitter(sync), metadata),
                new FailFastCacheCallbacks(this.callbacks, metadata, this.queue), new DisabledReloadService(),
                ThreadPool.Priority.norm);
        }
        if(preferences.getBoolean("fs.sync.cache.indexer.enable")) {
            log.debug("Start quota indexer for workdir {}", workdir);
            // Quota indexing runs with the NO_OP strategy at normal priority.
            localCacheIndexerScheduler.index(workdir, LocalCacheQuotaStrategy.NO_OP, ThreadPool.Priority.norm);
        }
        return this;
    }

    /**
     * Closes in a fixed order: proxy, indexers, submitters, queue, pool, then metadata, history
     * and cache. Failures from the queue, history and cache are logged and swallowed so later
     * steps still run; a failure from proxy.close() propagates before anything else is stopped.
     */
    @Override
    public void close() throws BackgroundException {
        proxy.close();
        localCacheIndexerScheduler.shutdown();
        directoryIndexerScheduler.shutdown();
        delayedQueueSubmitter.close();
        delayedIndexerSubmitter.close();
        try {
            queue.close();
        }
        catch(BackgroundException e) {
            log.error("Unhandled failure {} closing sync queue", e.toString());
        }
        // Pool shutdown follows the queue close; the queue was built over the same pool.
        pool.shutdown();
        this.metadata.close();
        try {
            history.close();
        }
        catch(BackgroundException e) {
            log.error("Unhandled failure {} closing history", e.toString());
        }
        try {
            local.close();
        }
        catch(BackgroundException e) {
            log.error("Unhandled failure {} closing cache", e.toString());
        }
    }

    /**
     * Pauses the directory indexer, then the queue; the returned future is the queue's.
     */
    public Future<Boolean> pause(final Filesystem.Pause cause) {
        log.debug("Pause with event {}", cause);
        directoryIndexer.pause(cause);
        return queue.pause(cause);
    }

    /**
     * Resumes the directory indexer, then the queue; the returned future is the queue's.
     */
    public Future<Boolean> resume(final Filesystem.Resume cause) {
        log.debug("Resume with event {}", cause);
        directoryIndexer.resume(cause);
        return queue.resume(cause);
    }

    public Filesystem.State getMountStatus() {
        return status.getMountStatus();
    }

    /**
     * Resolves the path for an inode through the mapper, then attaches the attributes that getattr
     * returns for it.
     */
    public Path reverse(final Inode inode) throws BackgroundException {
        Path file = fileid.reverse(inode);
        return file.withAttributes(getattr(file));
    }

    public FileOverlayIconService.Badge getBadge(final Path file, final FileStatusService.Status status) {
        return overlay.getBadge(file, status);
    }

    public CacheCallbacks getCacheCallbacks() {
        return callbacks;
    }

    /**
     * Stores the status in the badge status service and returns the previous one, which
     * fileStatusChanged compares against.
     */
    @Override
    public FileStatusService.Status reset(final Path file, final FileStatusService.Status status) {
        return badgeStatusService.reset(file, status);
    }

    /**
     * An unknown state is reported as remote; any other status passes through unchanged.
     */
    @Override
    public FileStatusService.Status getStatus(final Path file, final EnumSet<FileStatusService.Status.Flags> flags) {
        final FileStatusService.Status s = badgeStatusService.getStatus(file, flags);
        switch(s.getState()) {
            case unknown:
                return new FileStatusService.Status(FileStatusService.SyncState.remote);
            default:
                return s;
        }
    }

    /**
     * Under the listener lock, refreshes the workdir's badge with a list operation and the indexer
     * status; nothing is refreshed while the mount is closed.
     */
    @Override
    public void indexerStatusChanged(final DirectoryIndexer.Status status) {
        lock.lock();
        try {
            log.debug("Indexer status changed to {}", status);
            final Filesystem.State mount = getMountStatus();
            switch(mount) {
                case closed:
                    break;
                default:
                    final Path workdir = getWorkdir();
                    badge.refresh(Collections.singletonMap(
                        new FilesystemMountResolver(this).resolve(workdir), new FileBadgeService.PathOperation(workdir, Operation.list)), status);
                    break;
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * For each file, stores the new status and collects a refresh when it differs from the stored
     * one. With nativity.badge.parent.refresh on, it walks up: error and inprogress are copied
     * unchanged to each parent, other states are replaced by the parent's recursive status from
     * the queue. Example with workdir /a and file /a/b/c: /a/b/c, /a/b and /a are visited, then f
     * becomes /, which is neither below nor equal to /a, and the loop ends. The map is keyed by
     * local path, so a path hit twice keeps the last operation.
     */
    @Override
    public void fileStatusChanged(final Set<Path> files, final Operation operation, final FileStatusService.Status status) {
        lock.lock();
        try {
            final Map<Local, FileBadgeService.PathOperation> recursive = new HashMap<>();
            for(Path file : files) {
                Path f = file;
                FileStatusService.Status s = status;
                do {
                    final FileStatusService.Status previous = badgeStatusService.reset(f, s);
                    log.debug("Add badge refresh with changed status {} (previous {}) for file {} after operation {}", s, previous, f, operation);
                    if(previous.equals(s)) {
                        // No update for status in badge buffer
                        log.debug("Skip badge refresh with unchanged status {} for file {} after operation {}", s, f, operation);
                    }
                    else {
                        // Notify change listener
                        recursive.put(new FilesystemMountResolver(this).resolve(f), new FileBadgeService.PathOperation(f, operation));
                    }
                    // Without the preference the loop breaks after the first path, so only the
                    // changed files themselves are refreshed.
                    if(preferences.getBoolean("nativity.badge.parent.refresh")) {
                        // Refresh badges in parent while traversing to root
                        if(f.isRoot()) {
                            // Do not make parent of /
                            break;
                        }
                        f = f.getParent();
                        switch(s.getState()) {
                            case error:
                            case inprogress:
                                break;
                            default:
                                // Compute aggregated status for parent in cache
                                s = new SyncQueueStatusService(queue, metadata).getStatus(f,
                                    EnumSet.of(FileStatusService.Status.Flags.recursive));
                                break;
                        }
                    }
                    else {
                        // Notification only for modified path
                        break;
                    }
                }
                // The equality test keeps the workdir itself in the walk; with workdir / the
                // isRoot check above ends the walk instead.
                while(new FilesystemCacheReference(f).isChild(new FilesystemCacheReference(proxy.getWorkdir()))  // Until parent and workdir is a sub-path
                    || new FilesystemCacheReference(f).test(proxy.getWorkdir()));                                // or single parent path for /
            }
            log.debug("Notify badge with operation {} for files {}", operation, Arrays.toString(recursive.keySet().toArray()));
            // One refresh for all collected paths, carrying the queue's current status.
            badge.refresh(recursive, queue.getStatus());
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Refreshes with an empty path map, so only the queue status reaches the badge service.
     */
    @Override
    public void queueStatusChanged(final SyncQueue.Status status) {
        lock.lock();
        try {
            log.debug("Sync status changed to {}", status);
            final Map<Local, FileBadgeService.PathOperation> lists = Collections.emptyMap();
            badge.refresh(lists, status);
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Forwards transfer progress to the badge service under the same lock.
     */
    @Override
    public void transferStatusChanged(final TransferProgress progress) {
        lock.lock();
        try {
            badge.refresh(progress);
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Forces a path to be fetched again: the cache entry is dropped, the path marked as
     * placeholder and the proxy's cached data invalidated. getattr() and read() call it after a
     * conflict or a vanished file.
     */
    @Override
    public void invalidate(final Path workdir) {
        local.invalidate(workdir);
        // Mark as placeholder to be materialized again
        metadata.write(workdir, MetadataStorage.Key.placeholder, new NSDictionary());
        // Invalidate proxy cache
        proxy.invalidate(workdir);
    }

    /**
     * A pure read open, with flags exactly {read}, is routed by readSwitch; every other flag set
     * by writeSwitch. For remote and placeholder reads the proxy opens the file and, with
     * fs.buffer.enable, its MarkerBuffer is capped at the free space of the tmp.dir volume.
     * Otherwise files open in the cache; directories need no cache open.
     */
    @Override
    public void open(final Path file, final EnumSet<FilesystemCallbacks.Mode> flags, final Long allocate, final Application application) throws BackgroundException {
        log.debug("Open file {} in {} mode with allocation size {} from application {}", file, flags, allocate, application);
        // The size check keeps read combined with write or truncate modes on the write branch.
        if(flags.size() == 1
            && flags.contains(FilesystemCallbacks.Mode.read)) {
            switch(readSwitch.getStatus(file).getState()) {
                case remote:
                    proxy.open(file, flags, allocate, application);
                    if(file.isFile()) {
                        if(preferences.getBoolean("fs.buffer.enable")) {
                            // Attach read buffer limited to available disk space
                            final MarkerBuffer buffer = proxy.buffer(file);
                            try {
                                buffer.withLimit(diskUsageService.find(LocalFactory.get(preferences.getProperty("tmp.dir"))).available);
                            }
                            catch(LocalAccessDeniedException e) {
                                // When free space cannot be determined the buffer is left
                                // uncapped.
                                buffer.withLimit(Long.MAX_VALUE);
                            }
                        }
                    }
                    break;
                // Same proxy open and buffer cap as the remote case; the buffer filled by reads is
                // what close(), write() and truncate() materialize.
                case placeholder:
                    proxy.open(file, flags, allocate, application);
                    if(file.isFile()) {
                        log.debug("Allocate unlimited buffer for file {}", file);
                        if(preferences.getBoolean("fs.buffer.enable")) {
                            // Attach read buffer limited to available disk space
                            final MarkerBuffer buffer = proxy.buffer(file);
                            try {
                                buffer.withLimit(diskUsageService.find(LocalFactory.get(preferences.getProperty("tmp.dir"))).available);
                            }
                            catch(LocalAccessDeniedException e) {
                                buffer.withLimit(Long.MAX_VALUE);
                            }
                        }
                    }
                    break;
                default:
                    if(file.isFile()) {
                        local.open(file, flags, allocate, application);
                    }
                    break;
            }
        }
        else {
            switch(writeSwitch.getStatus(file).getState()) {
                case remote:
                    proxy.open(file, flags, allocate, application);
                    break;
                default:
                    if(file.isFile()) {
                        // Lock initiator files try to take a server lock before the cache file
                        // opens; lock() swallows failures other than LockedException and its
                        // result is not used here.
                        if(FilesystemFilenameBlacklist.lockinitiators.contains(file)) {
                            lock(file);
                        }
                        local.open(file, flags, allocate, application);
                    }
                    break;
            }
        }
    }

    @Override
    public TransferStatus close(final Path file, final FilesystemCallbacks.Mode flags, final Application application, final boolean releaseLock) throws BackgroundException {
        log.debug("Close file {} in mode {} from application {}", file, flags, application);
        // Read closes mirror open(): remote goes to the proxy, cached states to the cache,
        // placeholders may be materialized from the buffer first. Write closes of remote or
        // placeholder files go to the proxy; otherwise a file carrying the write_pendingclose
        // marker from write() gets its mtime and its upload is queued through sync.write.
        switch(flags) {
            case read:
                switch(readSwitch.getStatus(file).getState()) {
                    case remote:
                        return proxy.close(file, flags, application);
                    case placeholder:
                        final MarkerBuffer buffer = proxy.buffer(file);
                        // An empty buffer for a zero-byte file has nothing to download, so the
                        // placeholder marker is dropped here.
                        if(buffer.isEmpty() && getattr(file).getSize() == 0L) {
                            log.warn("Delete placeholder flag for empty file {}", file);
                            metadata.delete(file, MetadataStorage.Key.placeholder);
                        }

                        // Synchronizes on the buffer as write() does, and re-reads the marker
                        // inside, so the buffer is materialized into the cache once even when both
                        // run at the same time.
                        synchronized(buffer) {
                            if(buffer.isComplete() && null != metadata.read(file, MetadataStorage.Key.placeholder)) {
                                log.info("Sync buffer {} for file {}", buffer, file);
                                // Materialize local cache file from buffer
                                callbacks.materialize(file, buffer, local.toLocal(file));
                                // Remove placeholder marker
                                metadata.delete(file, MetadataStorage.Key.placeholder);
                            }
                        }
                        if(!buffer.isComplete()) {
                            if(null != metadata.read(file, MetadataStorage.Key.placeholder)) {
                                log.warn("Missing or incomplete buffer for file {}", file);
                                // With fs.sync.close.readahead, an open buffer holding some data
                                // queues a read of the file into the cache, unless a write for it
                                // is already in progress.
                                if(preferences.getBoolean("fs.sync.close.readahead")) {
                                    switch(buffer.getState()) {
                                        case open:
                                            if(buffer.isEmpty()) {
                                                log.warn("Skip reading file {} from remote", file);
                                            }
                                            else {
                                                switch(new WriteInProgressStatusService(metadata).getStatus(file).getState()) {
                                                    case inprogress:
                                                        log.warn("Skip read of file {} with pending operation in queue", file);
                                                        break;
                                                    default:
                                                        sync.read(local.toLocal(file), file);
                                                        break;
                                                }
                                            }
                                            break;
                                    }
                                }
                            }
                        }
                        return proxy.close(file, flags, application);
                    default:
                        return local.close(file, flags, application);
                }
            default:
                switch(writeSwitch.getStatus(file).getState()) {
                    case remote:
                    case placeholder:
                        return proxy.close(file, flags, application);
                    // Local and any other cached state continue below; remote and placeholder
                    // files already returned through the proxy.
                    case local:
                        if(file.isFile()) {
                            // Invalidate directory listing immediately for accurate prompt stat after upload
                            proxy.invalidate(file.getParent());
                        }
                        break;
                }
                if(file.isFile()) {
                    // The marker is set by the first write() and deleted here, so a close without
                    // writes since the last close queues no upload.
                    if(null == metadata.read(file, MetadataStorage.Key.write_pendingclose)) {
                        log.warn("Skip write on close for file {} with missing pending close flag", file);
                    }
                    else {
                        // Example: write() clears the setattr marker; a later setattr() sets it
                        // again, so close keeps that mtime and only drops the marker; without such
                        // a call the cache mtime becomes the current time.
                        if(null == metadata.read(file, MetadataStorage.Key.setattr)) {
                            // Set modification date
                            local.setattr(file, System.currentTimeMillis());
                        }
                        else {
                            // Timestamp synced in setattr()
                            metadata.delete(file, MetadataStorage.Key.setattr);
                        }
                        // Remove delayed file submit
                        delayedQueueSubmitter.remove(new FilesystemCacheReference(file));
                        log.info("Delete pending close flag for {}", file);
                        metadata.delete(file, MetadataStorage.Key.write_pendingclose);
                        // Lock owner files are uploaded only when the server supports deleting
                        // them; otherwise the cache close ends the call.
                        if(FilesystemFilenameBlacklist.lockowner.contains(file)) {
                            final Delete feature = pool.getFeature(Delete.class);
                            if(!feature.isSupported(file)) {
                                log.warn("Skip writing lock file {} with no delete support", file);
                                return local.close(file, flags, application);
                            }
                        }
                        sync.write(local.toLocal(file), file, application);
                    }
                    // With releaseLock set the server lock is released, also for files without the
                    // pending-close marker.
                    if(releaseLock) {
                        unlock(file);
                    }
                }
                return local.close(file, flags, application);
        }
    }

    @Override
    public boolean contains(final Path file, FilesystemCallbacks.Mode flags) throws BackgroundException {
        // Write modes report whether a write is in progress for the file in metadata, delete
        // reports a pending delete, other modes ask the proxy.
        switch(flags) {
            case write:
            case write_truncate:
                switch(new WriteInProgressStatusService(metadata).getStatus(file).getState()) {
                    case inprogress:
                        // Write pending
                        return true;
                    default:
                        return false;
                }
            case delete:
                switch(new DeleteInProgressStatusService(metadata).getStatus(file).getState()) {
                    case inprogress:
                        // Delete pending
                        return true;
                    default:
                        return false;
                }
            default:
                return proxy.contains(file, flags);
        }
    }

    @Override
    public Inode touch(final Path file) throws BackgroundException {
        // Remote status creates on the server; otherwise the file is created in the cache and an
        // upload is queued with Application.notfound. Lock owner files are recorded in owners with
        // the protocol's case sensitivity, so delete() can remove them and the lock workers see
        // them.
        switch(createSwitch.getStatus(file).getState()) {
            case remote:
                return proxy.touch(file);
            default:
                final Inode result = local.touch(file);
                final Local l = local.toLocal(file);
                sync.write(l, file, Application.notfound);
                if(FilesystemFilenameBlacklist.lockowner.contains(file)) {
                    owners.add(new FilesystemCacheReference(file, bookmark.getProtocol().getCaseSensitivity()));
                }
                return result;
        }
    }

    /**
     * Obtain lock for file on server and save lock id in metadata
     */
    @Override
    public Object lock(final Path file) throws BackgroundException {
        // A lock id already known for the file is returned instead of taking a second lock, and an
        // offline file gets null. LockedException is rethrown; any other server failure is logged
        // and yields null.
        switch(createSwitch.getStatus(file).getState()) {
            case remote:
                return proxy.lock(file);
            default:
                final String existingLockId = this.getLock(file);
                if(existingLockId != null) {
                    log.warn("File {} is already locked with id {}", file, existingLockId);
                    return existingLockId;
                }

                // Offline, cannot obtain lock on server
                if(reachability.getStatus(file).getState() == FileStatusService.SyncState.local) {
                    log.warn("Skip obtaining lock for file {} with offline reachability", file);
                    return null;
                }

                try {
                    final String lockId = pool.await(
                        new FilesystemLockWorker(owners, file));
                    // A null id from the worker is passed on and nothing is stored in metadata.
                    if(null == lockId) {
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
                    throw e;
                }
                catch(BackgroundException e) {
                    log.warn("Ignore failure {} trying to obtain lock for {}", e, file);
                    return null;
                }
        }
    }

    @Override
    public void unlock(final Path file) throws BackgroundException {
        // Nothing happens without a stored lock id. Offline, the unlock is queued through sync
        // with that id, and a cancellation for unsupported locking is logged. Online, a worker
        // releases it on the server, with a Find callback that reports whether the cache callbacks
        // can find a path. The stored id is removed only when the worker returns one; failures are
        // logged.
        switch(createSwitch.getStatus(file).getState()) {
            case remote:
                proxy.unlock(file);
                break;
            default:
                final String existingLockId = this.getLock(file);
                if(existingLockId == null) {
                    log.warn("No lock for {} found in metadata. Skip unlocking.", file);
                }
                else {
                    // Offline, cannot release lock on server
                    if(reachability.getStatus(file).getState() == FileStatusService.SyncState.local) {
                        try {
                            log.warn("Queue unlocking file {} with offline reachability", file);
                            sync.unlock(local.toLocal(file), file, existingLockId);
                        }
                        catch(SyncOperationCanceledException unsupported) {
                            log.warn("Skip releasing lock for file {} with offline reachability and unsupported server side locking", file);
                        }
                        return;
                    }
                    try {
                        final String lockId = pool.await(
                            new FilesystemUnlockWorker(new FilesystemUnlockWorker.Find() {
                                @Override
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
                break;
        }
    }

    @Override
    public String getLock(final Path file) {
        // Lock id comes from the proxy for remote files and from the cache otherwise.
        switch(writeSwitch.getStatus(file).getState()) {
            case remote:
                return proxy.getLock(file);
            default:
                return local.getLock(file);
        }
    }

    @Override
    public void truncate(final Path file, final long size) throws BackgroundException {
        // For placeholders a complete buffer is first materialized into the cache, then the buffer
        // is truncated, and the case falls through to default, which truncates the cache file and
        // drops the placeholder marker. Example: a complete 10-byte buffer truncated to 4 leaves a
        // 4-byte cache file and buffer.
        switch(writeSwitch.getStatus(file).getState()) {
            case remote:
                proxy.truncate(file, size);
                break;
            case placeholder:
                log.warn("Truncate file {} with placeholder only in cache", file);
                final MarkerBuffer buffer = proxy.buffer(file);
                if(buffer.isComplete()) {
                    log.info("Sync buffer {} for file {}", buffer, file);
                    // Materialize local cache file from buffer
                    callbacks.materialize(file, buffer, local.toLocal(file));
                }
                // No break here: execution continues into default.
                buffer.truncate(size);
            default:
                local.truncate(file, size);
                metadata.delete(file, MetadataStorage.Key.placeholder);
                break;
        }
    }

    @Override
    public Inode mkdir(final Path directory) throws BackgroundException {
        // Creates the directory in the cache and queues its creation on the server; remote status
        // creates it directly through the proxy.
        switch(createSwitch.getStatus(directory).getState()) {
            case remote:
                return proxy.mkdir(directory);
            default:
                final Inode result = local.mkdir(directory);
                sync.mkdir(local.toLocal(directory), directory);
                return result;
        }
    }

    @Override
    public Inode symlink(final Path file, final Path target) throws BackgroundException {
        switch(createSwitch.getStatus(file).getState()) {
            case remote:
                return proxy.symlink(file, target);
            default:
                // Both link and target are mapped to cache paths for the queued operation.
                final Inode result = local.symlink(file, target);
                sync.symlink(local.toLocal(file), local.toLocal(target), file, target);
                return result;
        }
    }

    @Override
    public Map<Path, Path> rename(final Path file, final Path target) throws BackgroundException {
        // Pending rename, write and placeholder states and the lock id are read for the source
        // before the cache rename and travel with the queued rename. Lock initiator targets try to
        // take a lock first. The old path is invalidated in the cache afterwards, and a single
        // source-to-target mapping is returned.
        switch(writeSwitch.getStatus(file).getState()) {
            case remote:
                return proxy.rename(file, target);
            default:
                final FileStatusService.Status status = new ChainedFileStatusService(
                    new RenameInProgressStatusService(metadata),
                    new WriteInProgressStatusService(metadata),
                    new PlaceholderStatusService(metadata)
                ).getStatus(file);
                final String lockId = getLock(file);
                if(FilesystemFilenameBlacklist.lockinitiators.contains(file)) {
                    lock(target);
                }
                local.rename(file, target);
                sync.rename(local.toLocal(file), local.toLocal(target), file, target, lockId, status);
                local.invalidate(file);
                return Collections.singletonMap(file, target);
        }
    }

    @Override
    public Set<Path> delete(final Path file, final boolean recursive) throws BackgroundException {
        // Status, cache file and lock id are captured before the cache delete. A NotfoundException
        // from the cache is logged so the server delete is still queued. Deleting a lock owner
        // file also removes it from owners and unlocks each sibling in the parent's cache listing
        // whose name matches the lock pattern derived from it.
        switch(writeSwitch.getStatus(file).getState()) {
            case remote:
                return proxy.delete(file, recursive);
            default:
                final FileStatusService.Status status = new ChainedFileStatusService(
                    new RenameInProgressStatusService(metadata),
                    new WriteInProgressStatusService(metadata),
                    new PlaceholderStatusService(metadata)
                ).getStatus(file);
                final Local l = local.toLocal(file);
                final String lockId = getLock(file);
                try {
                    local.delete(file, recursive);
                }
                catch(NotfoundException e) {
                    log.warn("Failure deleting {} in cache", file);
                }
                sync.delete(l, file, lockId, status);
                if(FilesystemFilenameBlacklist.lockowner.contains(file)) {
                    owners.remove(new FilesystemCacheReference(file, bookmark.getProtocol().getCaseSensitivity()));
                    final Pattern pattern = LockPatternService.standard.match(file);
                    log.debug("Find locked files in {} matching {}", file.getParent(), pattern);
                    // The cache listing gets a throwaway Host with LocalProtocol for its listener.
                    final FilesystemListProgressListener listener = local.list(file.getParent(),
                        new DequeFilesystemListProgressListener(new Host(new LocalProtocol())));
                    Path next;
                    while((next = listener.next()) != null) {
                        if(pattern.matcher(next.getName()).matches()) {
                            log.debug("Unlock matching file {}", next);
                            unlock(next);
                        }
                    }
                }
                local.invalidate(file);
                return Collections.singleton(file);
        }
    }

    @Override
    public FilesystemListProgressListener list(final Path directory, final FilesystemListProgressListener listener, final Filter<Path> filter) throws BackgroundException {
        // No sync for listing if disconnected
        switch(listSwitch.getStatus(directory).getState()) {
            case remote:
            case placeholder:
                try {
                    return this.sync(directory, listener, filter);
                }
                catch(BackgroundException e) {
                    if(reachability.getStatus(directory).getState() == FileStatusService.SyncState.unknown) {
                        throw e;
                    }
                    else {
                        log.warn("Sync of directory {} canceled with {}", directory, e);
                    }
                }
        }
        log.debug("Return cached directory listing for {}", directory);
        final FilesystemListProgressListener cached = local.list(directory, listener);
        // Cached listings, including those after a failed sync, may schedule a delayed list index
        // passing the directory's last indexed time.
        if(preferences.getBoolean("fs.sync.list.index.update")) {
            final SerializableOperation operation = new SerializableOperation(Operation.list, local.toLocal(directory), directory);
            // Schedule background index of directory if need for eventual consistency
            delayedIndexerSubmitter.submit(new FilesystemCacheReference(directory), operation, directoryStatus.getLastUpdated(directory), 0L, false);
        }
        return cached;
    }

    // block until cache list loading has finished
    protected FilesystemListProgressListener sync(final Path directory, final FilesystemListProgressListener listener, final Filter<Path> filter) throws BackgroundException {
        // The server listing feeds a SyncListProgressListener, which receives the comparison
        // feature, a read submitter, cache callbacks and an indexer callback, wrapped so
        // directorylock is held for the directory; await() blocks until the proxy's listener
        // completes.
        log.debug("Sync directory {}", directory);
        final FilesystemListProgressListener worker = proxy.list(directory, new LockingFilesystemListProgressListener(
            new SyncListProgressListener(bookmark, directory, options, metadata, listener,
                new FailFastQueueReadSubmitter(new DefaultQueueReadSubmitter(sync), metadata),
                new DefaultIndexerCallback(directoryIndexer, new DisabledReloadService(),
                    DirectoryIndexer.Action.list),
                new FailFastCacheCallbacks(callbacks, metadata, queue),
                this, DirectoryIndexer.Action.list,
                new PlaceholderStatusService(metadata, this),
                pool.getFeature(ComparisonService.class)),
            directory, directorylock), filter);
        log.warn("Waiting for result of {}", worker);
        worker.await();
        return worker;
    }

    @Override
    public Path find(final Path directory, final String filename, final FilesystemCallbacks.Flags flags) throws BackgroundException {
        // Special handling for mountpoint
        if(new FilesystemCacheReference(composer.compose(directory, filename, EnumSet.of(AbstractPath.Type.directory)), bookmark.getProtocol().getCaseSensitivity()).test(proxy.getWorkdir())) {
            return proxy.getWorkdir();
        }
        // No sync for listing if disconnected
        switch(readSwitch.getStatus(directory).getState()) {
            case remote:
            case placeholder:
                // Only the online flag triggers a server listing, and not for blacklisted names or
                // directories; the listing's entries are not read here and failures follow the
                // same rule as list(). The result is then taken from the cache lookup.
                switch(flags) {
                    case online:
                        // Do not attempt to find blacklisted files on server
                        if(!FilesystemFilenameBlacklist.blacklist.contains(PathNormalizer.name(filename)) && !FilesystemFilenameBlacklist.blacklist.contains(directory)) {
                            log.debug("Attempt to find {} on server in placeholder directory {}", filename, directory);
                            try {
                                final DequeFilesystemListProgressListener listener = new DequeFilesystemListProgressListener(bookmark);
                                this.sync(directory, listener, new FilesystemListFilter());
                                log.info("Listing completed for {}", listener);
                            }
                            catch(BackgroundException e) {
                                if(reachability.getStatus(directory).getState() == FileStatusService.SyncState.unknown) {
                                    throw e;
                                }
                                log.warn("Find for {} in directory {} canceled with {}", filename, directory, e);
                            }
                        }
                }
        }
        log.debug("Return cached lookup for {}", directory);
        return local.find(directory, filename, flags);
    }

    @Override
    public EnumSet<AbstractPath.Type> type(final Path file) {
        // Routed by the parent's read status, not the file's own.
        switch(readSwitch.getStatus(file.getParent()).getState()) {
            case remote:
                return proxy.type(file);
            default:
                return local.type(file);
        }
    }

    @Override
    public PathAttributes getattr(final Path file, final FilesystemCallbacks.Flags flags) throws BackgroundException {
        // Remote files read attributes from the proxy. Placeholder or synced files with the online
        // flag may be refreshed from the server unless a rename, delete or write is pending or the
        // cached attributes are younger than the expiry. Every other state and flag returns cache
        // attributes.
        switch(readSwitch.getStatus(file).getState()) {
            case remote:
                return proxy.getattr(file, flags);
            case placeholder:
            case synced:
                if(flags == FilesystemCallbacks.Flags.online) {
                    // Only attempt to read file attributes from remote backend if not locally changed
                    switch(new RenameInProgressStatusService(metadata).getStatus(file).getState()) {
                        case inprogress:
                            log.warn("Skip reading latest remote attributes for file {} with pending rename in queue", file);
                            return local.getattr(file, flags);
                    }
                    switch(new DeleteInProgressStatusService(metadata).getStatus(file).getState()) {
                        case inprogress:
                            log.warn("Skip reading latest remote attributes for file {} with pending delete in queue", file);
                            return local.getattr(file, flags);
                    }

                    switch(new WriteInProgressStatusService(metadata).getStatus(file).getState()) {
                        case inprogress:
                            log.warn("Skip reading latest remote attributes for file {} with pending write in queue", file);
                            return local.getattr(file, flags);
                    }

                    // Example: timestamp 10000 ms and expiry 5000 ms; at 12000 the cache answers,
                    // at 16000 the server is asked.
                    if(preferences.getBoolean("fs.getattr.cache.enable")) {
                        if(System.currentTimeMillis() < MetadataStorage.Key.timestamp.toTimestamp(metadata.read(file,
                                MetadataStorage.Key.timestamp)) + preferences.getLong("fs.getattr.cache.expiry.ms")) {
                            log.warn("Skip reading latest remote attributes for file {} with cached attributes", file);
                            return local.getattr(file, flags);
                        }
                    }
                    log.warn("Read latest remote attributes for {}", file);
                    final PathAttributes remote;
                    try {
                        // Attempt to query for latest remote attributes. Non reachable server will throw exception.
                        remote = proxy.getattr(file, FilesystemCallbacks.Flags.online);
                    }
                    catch(NotfoundException e) {
                        // The status is checked again; a placeholder whose file is gone on the
                        // server is removed from the cache and its parent invalidated, and the
                        // exception still propagates.
                        switch(readSwitch.getStatus(file).getState()) {
                            case placeholder:
                                log.warn("Delete file {} in cache no longer found on server", file);
                                callbacks.delete(file);
                                // Invalidate parent cache
                                invalidate(file.getParent());
                                break;
                        }
                        throw e;
                    }
                    catch(BackgroundException e) {
                        // Return cached attributes
                        return local.getattr(file, flags);
                    }
                    // Compare local with remote attributes
                    boolean conflict = false;
                    // A remote or notequal comparison marks a conflict. setattr stores the remote
                    // attributes either way, and a conflict also invalidates the file so it is
                    // marked placeholder again.
                    switch(new MetadataConflictResolutionStrategy(
                        pool.getFeature(ComparisonService.class),
                        metadata).resolve(AbstractPath.Type.file, file, remote)) {
                        case remote:
                        case notequal:
                            log.warn("Conflict detected for file {} after reading latest attributes", file);
                            conflict = true;
                            break;
                    }
                    // Update cached attributes with remote
                    callbacks.setattr(file, remote, conflict);
                    if(conflict) {
                        log.warn("Invalidate file {} in cache", file);
                        invalidate(file);
                    }
                    return local.getattr(file, flags);
                }
        }
        return local.getattr(file, flags);
    }

    @Override
    public boolean setattr(final Path file, final Long ctime, final Long mtime, final Long atime) throws BackgroundException {
        // Updates cache times and writes the setattr marker so close() keeps this mtime. A false
        // from the cache returns before the marker is written. Temporary files stop after the
        // marker; others queue a timestamp change.
        switch(writeSwitch.getStatus(file).getState()) {
            case remote:
                return proxy.setattr(file, ctime, mtime, atime);
            default:
                if(!local.setattr(file, ctime, mtime, atime)) {
                    return false;
                }
                // Write marker to not overwrite mtime again after close
                metadata.write(file, MetadataStorage.Key.setattr, new NSDictionary());
                if(temporary.contains(file)) {
                    return true;
                }
                sync.timestamp(local.toLocal(file), file, ctime, mtime, atime);
                return true;
        }
    }

    @Override
    public boolean setattr(final Path file, final Permission permission) throws BackgroundException {
        switch(writeSwitch.getStatus(file).getState()) {
            case remote:
                return proxy.setattr(file, permission);
            default:
                // The cache chmod runs only with fs.setattr.chmod, but the queued chmod for
                // non-temporary files runs regardless.
                if(preferences.getBoolean("fs.setattr.chmod")) {
                    if(!local.setattr(file, permission)) {
                        return false;
                    }
                }
                if(temporary.contains(file)) {
                    return true;
                }
                sync.chmod(local.toLocal(file), file, permission);
                return true;
        }
    }

    @Override
    public int read(Path file, byte[] chunk, long offset, int count) throws BackgroundException {
        // Remote and placeholder files read through the proxy. NotfoundException cleans up a
        // vanished placeholder and propagates. Other failures propagate only when the cache holds
        // no downloaded copy; otherwise the read continues from the cache.
        switch(readSwitch.getStatus(file).getState()) {
            case remote:
            case placeholder:
                try {
                    return proxy.read(file, chunk, offset, count);
                }
                catch(NotfoundException e) {
                    // The status is checked again after the failure; only a placeholder is
                    // removed.
                    switch(readSwitch.getStatus(file).getState()) {
                        case placeholder:
                            log.warn("Delete file {} in cache no longer found on server", file);
                            callbacks.delete(file);
                            // Invalidate parent cache
                            invalidate(file.getParent());
                            break;
                    }
                    throw e;
                }
                catch(BackgroundException e) {
                    // Fall back to cache if file has already been downloaded
                    switch(new LocalCacheStatusService(new DefaultCacheFindCallback(local), metadata).getStatus(file).getState()) {
                        case remote:
                        case placeholder:
                            log.warn("Cannot read from file {} with placeholder only in cache", file);
                            if(preferences.getBoolean("fs.sync.notification.error")) {
                                alert.alert(bookmark, e);
                            }
                            throw e;
                    }
                }
        }
        // Guards every cache read, including the fallback above: a cache status of remote or
        // placeholder is refused with AccessDeniedException.
        switch(new LocalCacheStatusService(new DefaultCacheFindCallback(local), metadata).getStatus(file).getState()) {
            case remote:
            case placeholder:
                log.warn("Deny read from file {} with placeholder only in cache", file);
                throw new AccessDeniedException(MessageFormat.format(LocaleFactory.localizedString("Download {0} failed", "Error"),
                    file.getName())).withFile(file);
        }
        return local.read(file, chunk, offset, count);
    }

    @Override
    public int write(final Path file, final byte[] chunk, final int count, final long offset) throws BackgroundException {
        // Remote files write through the proxy. A placeholder is writable only once its buffer is
        // complete: it is materialized into the cache under the buffer's lock, as in close(), and
        // the write continues in the cache; an incomplete buffer is refused. Cache writes set
        // write_pendingclose so close() queues the upload, clear the setattr marker, and may
        // schedule a delayed upload.
        switch(writeSwitch.getStatus(file).getState()) {
            case remote:
                return proxy.write(file, chunk, count, offset);
            case placeholder:
                log.warn("Write to file {} with placeholder only in cache", file);
                final MarkerBuffer buffer = proxy.buffer(file);
                synchronized(buffer) {
                    if(buffer.isComplete()) {
                        if(null != metadata.read(file, MetadataStorage.Key.placeholder)) {
                            log.info("Sync buffer {} for file {}", buffer, file);
                            // Materialize local cache file from buffer
                            callbacks.materialize(file, buffer, local.toLocal(file));
                            // Remove placeholder marker
                            metadata.delete(file, MetadataStorage.Key.placeholder);
                        }
                    }
                    else {
                        log.warn("Deny write to file {} with placeholder only in cache", file);
                        final BackgroundException failure = new AccessDeniedException(MessageFormat.format(LocaleFactory.localizedString("Upload {0} failed", "Error"),
                            file.getName())).withFile(file);
                        if(preferences.getBoolean("fs.sync.notification.error")) {
                            alert.alert(bookmark, failure);
                        }
                        throw failure;
                    }
                }
        }
        // Written once per open-close cycle; close() deletes it again.
        if(metadata.read(file, MetadataStorage.Key.write_pendingclose) == null) {
            log.debug("Set pending close flag for {}", file);
            // Create marker file to be submitted to queue on close
            metadata.write(file, MetadataStorage.Key.write_pendingclose, new NSDictionary());
        }
        // Remove marker set in setattr() to not set modification date again at close
        metadata.delete(file, MetadataStorage.Key.setattr);
        if(preferences.getBoolean("fs.sync.queue.submit.delay.enable")) {
            if(!temporary.contains(file)) {
                // The length is the cache file size before this chunk, since local.write runs
                // after.
                delayedQueueSubmitter.submit(new FilesystemCacheReference(file), new SerializableOperation(Operation.write, local.toLocal(file), file)
                    .withLength(local.toLocal(file).attributes().getSize())
                    .withApplication(Application.notfound));
            }
        }
        return local.write(file, chunk, count, offset);
    }

    /**
     * Save the quota in the cache and refresh if remote quota is requested
     *
     * @param workdir Directory
     * @param flags   Flags
     * @return Quota
     * @throws BackgroundException Failure to retrieve quota info
     */
    @Override
    public Quota.Space quota(final Path workdir, final FilesystemCallbacks.Flags flags) throws BackgroundException {
        // A saved value equal to Quota.unknown is replaced by that constant, since the checks
        // below compare by identity. Offline requests and unknown server answers fall back to the
        // saved quota, then to the cache quota; a known server quota is saved and returned.
        // Example: saved used 100 and available 900 become Space(100, 900).
        final NSDictionary dict = metadata.read(workdir, MetadataStorage.Key.quota);
        final Quota.Space saved;
        if(null == dict) {
            saved = Quota.unknown;
        }
        else {
            final Quota.Space space = new Quota.Space(
                Long.valueOf(dict.objectForKey("used").toString()),
                Long.valueOf(dict.objectForKey("available").toString())
            );
            saved = Quota.unknown.equals(space) ? Quota.unknown : space;
        }
        if(flags == FilesystemCallbacks.Flags.offline) {
            if(Quota.unknown == saved) {
                return local.quota(workdir, flags);
            }
            return saved;
        }
        final Quota.Space quota = proxy.quota(workdir, flags);
        if(Quota.unknown == quota) {
            if(Quota.unknown == saved) {
                return local.quota(workdir, flags);
            }
            return saved;
        }
        final NSDictionary latest = new NSDictionary();
        latest.put("used", quota.used);
        latest.put("available", quota.available);
        metadata.write(workdir, MetadataStorage.Key.quota, latest);
        return quota;
    }

    /**
     * Explicit monitoring requested of directory
     */
    public void monitor(final Path directory, final boolean enable) {
        // Acts only with fs.monitor.enable: enabling submits a delayed list operation for the
        // directory, disabling removes any pending one by its cache reference.
        if(preferences.getBoolean("fs.monitor.enable")) {
            log.debug("{} monitoring {}", enable ? "Start" : "Stop", directory);
            if(enable) {
                final SerializableOperation operation = new SerializableOperation(Operation.list, local.toLocal(directory), directory);
                // Schedule background index of directory if needed for eventual consistency
                delayedIndexerSubmitter.submit(new FilesystemCacheReference(directory), operation);
            }
            else {
                delayedIndexerSubmitter.remove(new FilesystemCacheReference(directory));
            }
        }
    }

    @Override
    public String toString() {
        // Shows only the proxy.
        final StringBuilder sb = new StringBuilder("SyncFilesystemOperations{");
        sb.append("proxy=").append(proxy);
        sb.append('}');
        return sb.toString();
    }
}
